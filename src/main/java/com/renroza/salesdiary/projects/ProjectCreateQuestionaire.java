/*
 * Shows the second step of project creation as a questionnaire and turns its answers into the
 * project's parameter JSON. LoadData sets the shared partner type to "project" before the base
 * class loads the questions. SaveClick first stores any text still pending in an edit field, then
 * counts the unanswered mandatory questions. Only when that count is zero does it pack the answer
 * rows into a compact JSON array and put it in the bundle under "param_json". It then hands the
 * bundle to ProjectsCreateStage1 to update an existing project or create a new one.
 */
package com.renroza.salesdiary.projects;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.activity.OnBackPressedCallback;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseRecyclerQuestionnaireFragment;
import com.renroza.salesdiary.base.support.BaseFragment;

import in.renroza.base.orm.OEDataRow;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectCreateQuestionaire extends BaseRecyclerQuestionnaireFragment {

    @Override
    protected String setFragmentTitle() {
        return "Project Part 2";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle hasBundle = this.bundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // mView is the layout inflated by the base onCreateView, so this lookup must come after
        // the super call. With the close button hidden, this step can only be left by pressing
        // back or by saving.
        Button closeButton = mView.findViewById(R.id.closeButton);
        closeButton.setVisibility(View.GONE);

        // The callback clears the search click listener and unregisters itself before it calls
        // onBackPressed, so that call does not land in this same handler again.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                scope.main().searchView.setOnSearchClickListener(null);
                scope.main().setOnBackPressed(null, null);
                scope.main().onBackPressed();
            }
        }, requireActivity());

        return view;
    }

    @Override
    public void LoadData() throws Exception {
        // partnerType is a static field of the base class, so it must be set before super.LoadData
        // reads it. It also stays "project" for any other questionnaire fragment that runs later.
        BaseRecyclerQuestionnaireFragment.partnerType = "project";
        super.LoadData();
        // This is reset after the base load, so the answers stay editable whatever the load left
        // in the flag.
        disableEdit = false;
    }

    @Override
    public void SaveClick() throws Exception {
        // A text answer still pending in an edit field is stored as an answer row before the
        // mandatory count and the JSON. An empty pending text is skipped.
        if (lastEdittedRow != null && !lastEdittedText.equalsIgnoreCase("")) {
            createAnswerRow(lastEdittedRow.getInt("id"), 0, lastEdittedText, "", "", lastEdittedRow);
            lastEdittedRow = null;
        }
        if (lastEdittedCommentRow != null && !lastEdittedComment.equalsIgnoreCase("")) {
            createAnswerRow(lastEdittedCommentRow.getInt("id"), 0, "", lastEdittedComment, "", lastEdittedCommentRow);
            lastEdittedCommentRow = null;
        }
        // checkMandatory returns how many mandatory questions are still unanswered. Any non-zero
        // count shows the alert and saves nothing.
        int mandatoryCount = checkMandatory(mContext, answerRows, questionnaireRow);
        if (mandatoryCount != 0) {
            BaseFragment.ShowAlertDialog(mContext, mandatoryCount + " Mandatory Unanswered", "Kindly answer all the mandatory questions to submit.");
        } else {
            // With no answer rows at all, no project is created or updated.
            if (answerRows.size() > 0) {
                JSONArray answerJSON = new JSONArray();
                for (OEDataRow answerRow : answerRows) {
                    JSONObject jsonObject = new JSONObject();
                    // Each answer row is packed with short keys: v for the answer text, s for the
                    // section, t for the type and n for the name. The type is left out for "text"
                    // and "single choice". For example, a text row named "Budget" with answer "5"
                    // becomes {"v":"5","n":"Budget"}.
                    jsonObject.put("v", answerRow.getString("answer_text"));
                    if (answerRow.hasField("section")) {
                        jsonObject.put("s", answerRow.getString("section"));
                    }
                    if (answerRow.hasField("type") && !answerRow.getString("type").equalsIgnoreCase("text") && !answerRow.getString("type").equalsIgnoreCase("single choice")) {
                        jsonObject.put("t", answerRow.getString("type"));
                    }
                    if (answerRow.hasField("name")) {
                        jsonObject.put("n", answerRow.getString("name"));
                    }
                    answerJSON.put(jsonObject);
                }
                // The array goes into the bundle as a single string, and the stage-one save reads
                // the project fields from that same bundle.
                bundle.putString("param_json", String.valueOf(answerJSON));
                // Only an explicit editMode of true updates the record given by project_id. A
                // missing key or a false value creates a new project.
                if (bundle.containsKey("editMode") && bundle.getBoolean("editMode")) {
                    ProjectsCreateStage1.updateProject(mContext, bundle, bundle.getInt("project_id"));
                } else {
                    ProjectsCreateStage1.createProject(mContext, bundle);
                }
            }
        }
    }

    @Override
    public void CloseClick() throws Exception {
    }
}
