/*
 * Second page of lead creation: lists the lead questionnaire, restores answers already held in the
 * bundle's param_json, and on save turns the answer rows back into that JSON before creating or
 * updating the lead. LoadData builds the question list and calls prepopulateAnswers, which
 * rebuilds answerRows from param_json. SaveClick reads answerRows and writes param_json and the
 * mandatory counts into the same bundle. That bundle also carries data from earlier parts, so this
 * page adds to it rather than replacing it. addedMandatoryItems and addedItemsFilled remember what
 * the last save added, so repeat saves are not counted twice.
 */
package com.renroza.salesdiary.lead;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.base.BaseRecyclerQuestionnaireFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.profiling.AnswerDB;
import com.renroza.salesdiary.profiling.QuestionDB;

import in.renroza.base.orm.OEDataRow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeadCreateQuestionaire extends BaseRecyclerQuestionnaireFragment {

    /**
     * The counts this page added to the bundle's totals on its last save. Both are zero until the
     * first save.
     */
    private int addedMandatoryItems = 0, addedItemsFilled = 0;

    @Override
    protected String setFragmentTitle() {
        return LabelConfigModel.Leads + " Part 2" ;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.bundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        closeButton.setVisibility(View.GONE);
        // The handler clears the search click listener and its own back registration, then
        // forwards the back press to the main activity.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                scope.main().searchView.setOnSearchClickListener(null);
                scope.main().setOnBackPressed(null, null);
                scope.main().onBackPressed();
            }
        } , requireActivity());
        return view;
    }
    @Override
    public void SaveClick() throws Exception {
        // A text or comment still being edited is committed with createAnswerRow first, so it is
        // part of the save. An empty string is not saved and leaves the pending row set.
        if(lastEdittedRow!=null) {
            if(!lastEdittedText.equalsIgnoreCase("")) {
                createAnswerRow(lastEdittedRow.getInt("id"), 0, lastEdittedText, "", "", lastEdittedRow);
                lastEdittedRow = null;
            }
        }
        if(lastEdittedCommentRow!=null) {
            if(!lastEdittedComment.equalsIgnoreCase("")) {
                createAnswerRow(lastEdittedCommentRow.getInt("id"), 0, "", lastEdittedComment, "", lastEdittedCommentRow);
                lastEdittedCommentRow = null;
            }
        }
        // With no answer rows, nothing is validated, written or saved.
        if(answerRows.size()>0) {
            // checkRegex returns a message for failing answers. Any non-empty message shows an
            // alert and stops the save before param_json is touched.
            String s = checkRegex();
            if (!s.equalsIgnoreCase("")) {
                BaseFragment.ShowAlertDialog(mContext,"Validation Failed",s );
                return;
            }
            // Each entry has n (attribute name), s (section, if any), v (value) and an optional t
            // (type). Several rows with the same attribute name, case ignored, merge into one
            // entry.
            JSONArray jsonArray = new JSONArray();
            for (OEDataRow answerRow : answerRows) {
                JSONObject config = new JSONObject();
                boolean added = false;
                if(answerRow.hasField("section"))
                    config.put("s",answerRow.getString("section"));
                String attribute_name = "";
                if(answerRow.hasField("attribute_name")) {
                    config.put("n", answerRow.getString("attribute_name"));
                    attribute_name = answerRow.getString("attribute_name");
                }
                // The answer text is stored as entered. Selection types replace this "v" with an
                // array below.
                config.put("v", answerRow.getString("answer_text"));
                // Selection and prepopulate rows can hold several values. A row whose remarks is
                // "removed" is dropped entirely.
                if (answerRow.hasField("type") && (answerRow.getString("type").equalsIgnoreCase("selection") || answerRow.getString("type").equalsIgnoreCase("prepopulate"))) {
                    if(answerRow.hasField("remarks") && answerRow.getString("remarks").equalsIgnoreCase("removed")){
                        continue;
                    }
                    // With allow_remarks, each chosen option becomes an object {answer: remarks}
                    // in a list-typed v. For example, rows A/"ok" and B/"late" for one attribute
                    // give v [{A:ok},{B:late}].
                    if (answerRow.hasField("allow_remarks") && answerRow.getBoolean("allow_remarks")) {
                        config.put("t","list");
                        for (int k = 0; k < jsonArray.length(); k++) {
                            JSONObject param = jsonArray.getJSONObject(k);
                            if (param.has("n") && param.getString("n").equalsIgnoreCase(attribute_name)) {
                                JSONArray v = param.getJSONArray("v");
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put(answerRow.getString("answer_text"), answerRow.getString("remarks"));
                                v.put(jsonObject);
                                added = true;
                                break;
                            }
                        }
                        if (!added) {
                            JSONArray array = new JSONArray();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put(answerRow.getString("answer_text"), answerRow.getString("remarks"));
                            array.put(jsonObject);
                            config.put("v", array);
                        }
                    } else {
                        // Without remarks the options collect in a plain array. Rows A then B for
                        // one attribute give a single entry with t array and v [A,B]; the second
                        // row is appended to the first entry and never added on its own.
                        config.put("t", "array");
                        if(jsonArray.length()>0){
                            for (int k = 0; k < jsonArray.length(); k++) {
                                JSONObject param = jsonArray.getJSONObject(k);
                                if (param.has("n") && param.getString("n").equalsIgnoreCase(attribute_name)) {
                                    param.getJSONArray("v").put(answerRow.getString("answer_text"));
                                    added = true;
                                    break;
                                }
                            }
                        }
                        if (!added) {
                            JSONArray array = new JSONArray();
                            array.put(answerRow.getString("answer_text"));
                            config.put("v", array);
                        }
                    }
                } else {
                    // Other types keep v as the raw text. t is written only for types other than
                    // text and single choice, so those two carry no t.
                    if (answerRow.hasField("type") && !answerRow.getString("type").equalsIgnoreCase("text") && !(answerRow.getString("type").equalsIgnoreCase("single choice"))) {
                        config.put("t", answerRow.getString("type"));
                    }
                }
                if (!added)
                    jsonArray.put(config);
            }
            // An existing param_json object keeps its other keys and only params is replaced.
            // Otherwise a new object holding just params is stored.
            if(bundle.containsKey("param_json"))
            {
                JSONObject jsonObject = new JSONObject(bundle.getString("param_json"));
                jsonObject.put("params", jsonArray);
                bundle.putString("param_json", jsonObject.toString());
            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("params", jsonArray);
                bundle.putString("param_json", jsonObject.toString());
            }
            // The counts are added to any totals already in the bundle, so they cover earlier
            // parts too. A second save on this page first takes back what the earlier one added.
            int totalMandatoryItems = 0, totalItemsFilled = 0;
            if(questionnaireRow.hasField("id")) {
                try {
                    // totalMandatoryItems counts every row getMandatoryQuestionRows returns. A
                    // question adds to the filled count only if its mandatory flag is true and
                    // some answer row with the same attribute name, case ignored, has non-empty
                    // answer_text. The break counts each question once.
                    List<OEDataRow> mandatoryQuestions = getMandatoryQuestionRows(mContext, answerRows, questionnaireRow);
                    totalMandatoryItems = mandatoryQuestions.size();
                    if (answerRows.size() > 0) {
                        for (OEDataRow mandatoryQuestion : mandatoryQuestions) {
                            if (mandatoryQuestion.hasField("mandatory") && mandatoryQuestion.getBoolean("mandatory")) {
                                for (OEDataRow answerRow : answerRows) {
                                    if (mandatoryQuestion.getString("attribute_name").equalsIgnoreCase(answerRow.getString("attribute_name"))) {
                                        if (answerRow.hasField("answer_text") && !answerRow.getString("answer_text").equalsIgnoreCase("")) {
                                            totalItemsFilled++;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure here is printed, and the save goes on with whatever counts were
                    // reached.
                    e.printStackTrace();
                }
            }
            // Example: the bundle holds 3 from earlier parts. A first save here with 2 stores
            // 3-0+2=5, and a second save with 2 stores 5-2+2=5, not 7.
            if (bundle.containsKey("total_mandatory_items"))
                bundle.putInt("total_mandatory_items", bundle.getInt("total_mandatory_items") - addedMandatoryItems + totalMandatoryItems);
            else bundle.putInt("total_mandatory_items", totalMandatoryItems);
            if (bundle.containsKey("mandatory_filled"))
                bundle.putInt("mandatory_filled", bundle.getInt("mandatory_filled") - addedItemsFilled + totalItemsFilled);
            else bundle.putInt("mandatory_filled", totalItemsFilled);
            addedMandatoryItems = totalMandatoryItems;
            addedItemsFilled = totalItemsFilled;
            // editMode set to true updates the lead stored under lead_id. Otherwise a new lead is
            // created from the bundle.
            if(bundle.containsKey("editMode") && bundle.getBoolean("editMode")) {
                LeadCreateStage1.updateLead(mContext,bundle,bundle.getInt("lead_id"));
            }
            else
                LeadCreateStage1.createLead(mContext,bundle);
        }

    }

    @Override
    public void CloseClick() throws Exception {

    }

    @Override
    public void LoadData() throws Exception {
        // partnerType is set before the base load runs.
        partnerType = "leads";
        super.LoadData();
        disableEdit = false;
        // Rebuilds answerRows from param_json, so revisiting the page shows the earlier answers.
        prepopulateAnswers(bundle);
        if(mRecordsList.size()>0) {
            // Rows are numbered 0 to n-1 in list order under list_position_sequence.
            for (int i = 0; i < mRecordsList.size(); i++)
                mRecordsList.get(i).put("list_position_sequence", i);
            baseSubChildRecylcerViewAdapter = new BaseSubChildRecylcerViewAdapter(mRecordsList, getActivity(), false);
            questionsList.setAdapter(baseSubChildRecylcerViewAdapter);
            questionsList.setNestedScrollingEnabled(false);
            baseSubChildRecylcerViewAdapter.notifyDataSetChanged();
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            questionsList.setLayoutManager(mLayoutManager);
        }
    }

    private void prepopulateAnswers(Bundle bundle){
        if(bundle!=null && bundle.containsKey("param_json")) {
            try {
                QuestionDB questionDB = new QuestionDB(mContext);
                // Takes the active questions linked to the current questionnaire, in sequence
                // order, and matches each one against the stored params.
                List<OEDataRow> rows = questionDB.selectRaw(" active = \'true\'  and id in ( select question from profile_questionnaire_quest_rel where questionnaire = " + questionnaireRow.getInt("id") + ") ", " Order by sequence ");
                // answerRows is replaced, not added to. If parsing fails partway, it keeps only
                // the rows made so far.
                answerRows = new ArrayList<>();
                for (OEDataRow row : rows) {
                    JSONArray params;
                    // param_json is accepted either as an object holding a params array or as a
                    // bare array. The check is a substring test on the raw string.
                    if (bundle.getString("param_json").contains("params"))
                        params = new JSONObject(bundle.getString("param_json")).getJSONArray("params");
                    else {
                        params = new JSONArray(bundle.getString("param_json"));
                    }
                    for (int i = 0; i < params.length(); i++) {
                        boolean added = false;
                        JSONObject param = params.getJSONObject(i);
                        int question_id = 0;
                        // Params are matched to questions by attribute name, case ignored. A param
                        // without n throws and ends the whole restore with the toast.
                        if (param.getString("n").equalsIgnoreCase(row.getString("attribute_name"))) {
                            String s = param.getString("v");
                            // For single choice, the stored text is looked up among the question's
                            // options by name to recover the option id. If no option matches, the
                            // id stays 0.
                            if (row.getString("type").equalsIgnoreCase("single choice")) {
                                AnswerDB answerDB = new AnswerDB(mContext);
                                // quotes in answer values are doubled so they stay inside the SQL literal
                                List<OEDataRow> optionRows = answerDB.selectRaw("question_id = " + row.getInt("id") + " and name = \'" + s.replace("'", "''") + "\'");
                                if (optionRows.size() > 0) {
                                    question_id = optionRows.get(0).getInt("id");
                                }
                            } else if (row.getString("type").equalsIgnoreCase("selection") || row.getString("type").equalsIgnoreCase("prepopulate")) {
                                // Multi-valued types create one answer row per stored value and
                                // skip the generic row below. If t is missing or has another
                                // value, nothing is restored for them.
                                added = true;
                                question_id = 0;
                                // A list value holds objects whose keys are option names and whose
                                // values are the comments, in the shape SaveClick writes.
                                if (param.has("t") && param.getString("t").equalsIgnoreCase("list")) {
                                    JSONArray jsonArray = param.getJSONArray("v");
                                    for (int k = 0; k < jsonArray.length(); k++) {
                                        JSONObject object = jsonArray.getJSONObject(k);
                                        Iterator<String> keys = object.keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            String comment = object.getString(key);
                                            AnswerDB answerDB = new AnswerDB(mContext);
                                            List<OEDataRow> optionRows = answerDB.selectRaw("question_id = " + row.getInt("id") + " and name = \'" + key.replace("'", "''") + "\'");
                                            if (optionRows.size() > 0) {
                                                question_id = optionRows.get(0).getInt("id");
                                            }
                                            createAnswerRow(row.getInt("id"), question_id, key, comment, "", row);
                                        }
                                    }
                                } else if (param.has("t") && param.getString("t").equalsIgnoreCase("array")) {
                                    JSONArray jsonArray = param.getJSONArray("v");
                                    for (int k = 0; k < jsonArray.length(); k++) {
                                        String key = String.valueOf(jsonArray.get(k));
                                        AnswerDB answerDB = new AnswerDB(mContext);
                                        List<OEDataRow> optionRows = answerDB.selectRaw("question_id = " + row.getInt("id") + " and name = \'" + key.replace("'", "''") + "\'");
                                        if (optionRows.size() > 0) {
                                            question_id = optionRows.get(0).getInt("id");
                                        }
                                        createAnswerRow(row.getInt("id"), question_id, key, "", "", row);
                                    }
                                }
                            }
                            // Text and other single-valued types get one answer row holding the
                            // raw v string.
                            if (!added) {
                                createAnswerRow(row.getInt("id"), question_id, s, "", "", row);
                            }
                        }
                    }
                }
            }catch(Exception  e){
                // Any error stops the restore for the remaining questions and shows a short toast.
                e.printStackTrace();
                Toast.makeText(mContext,"Error Loading the answers... ",Toast.LENGTH_SHORT).show();
            }
        }
    }

}
