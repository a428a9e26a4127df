/*
 * Shows the shared questionnaire screen for an influencer and, on save, sends the answers on to
 * the influencer create or update step. LoadData sets the partner type before the base class loads
 * questions, and keeps editing enabled. SaveClick first stores any pending text or comment edit as
 * an answer row and then checks the mandatory questions. It packs every answer row into a compact
 * JSON array, stores it under "param_json" in the fragment bundle and hands that bundle to
 * InfluencerCreateStage1. The back handler clears its own registration before calling the
 * activity's back handling.
 */
package com.renroza.salesdiary.influencer;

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

public class InfluencerCreateQuestionaire extends BaseRecyclerQuestionnaireFragment {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = this.bundle;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Hiding the base layout's close button leaves the back handler below as the way off this
        // screen; CloseClick is empty for the same reason.
        Button closeButton = mView.findViewById(R.id.closeButton);
        closeButton.setVisibility(View.GONE);

        this.scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                // The search click listener and this handler are cleared before onBackPressed is
                // called, so the back press that follows is not handled by this callback again.
                scope.main().searchView.setOnSearchClickListener(null);
                scope.main().setOnBackPressed(null, null);
                scope.main().onBackPressed();
            }


        }, requireActivity());
        return view;
    }

    @Override
    protected String setFragmentTitle() {
        return "Influencer Part 2";
    }

    @Override
    public void LoadData() throws Exception {
        // partnerType has to be set before super.LoadData() so the base load runs for influencers;
        // disableEdit is set after it, so it ends up false whatever the base load assigned.
        partnerType = "influencer";
        super.LoadData();
        disableEdit = false;
    }


    @Override
    public void SaveClick() throws Exception {

        // Text still being typed into a question is not yet an answer row; it is saved here unless
        // it is empty, and the pending reference is then cleared.
        if (lastEdittedRow != null) {
            if (!lastEdittedText.equalsIgnoreCase("")) {
                createAnswerRow(lastEdittedRow.getInt("id"), 0, lastEdittedText, "", "", lastEdittedRow);
                lastEdittedRow = null;
            }
        }
        if (lastEdittedCommentRow != null) {
            if (!lastEdittedComment.equalsIgnoreCase("")) {
                createAnswerRow(lastEdittedCommentRow.getInt("id"), 0, "", lastEdittedComment, "", lastEdittedCommentRow);
                lastEdittedCommentRow = null;
            }
        }
        // The mandatory count is taken after the pending text and comment edits above are stored
        // as answer rows.
        int unansweredMandatoryQuestion = checkMandatory(mContext, answerRows, questionnaireRow);
        if (unansweredMandatoryQuestion == 0) {

            // With no answer rows nothing is sent and no message is shown.
            if (answerRows.size() > 0) {
                JSONArray answers = new JSONArray();
                for (OEDataRow answerRow : answerRows) {
                    JSONObject obj = new JSONObject();
                    // Keys are short: v is the answer, s the section, t the type and n the name.
                    // For example, a "text" row named Q1 with answer "yes" becomes
                    // {"v":"yes","n":"Q1"}, plus "s" if it has a section; t is written only for
                    // types other than text and single choice.
                    obj.put("v", answerRow.getString("answer_text"));

                    if (answerRow.hasField("section")) {
                        obj.put("s", answerRow.getString("section"));
                    }
                    if (answerRow.hasField("type"))
                        if (!answerRow.getString("type").equalsIgnoreCase("text") && !answerRow.getString("type").equalsIgnoreCase("single choice"))
                            obj.put("t", answerRow.getString("type"));

                    if (answerRow.hasField("name"))
                        obj.put("n", answerRow.getString("name"));
                    answers.put(obj);

                }
                bundle.putString("param_json", answers.toString());
                // A missing or false "editMode" means a new influencer is created from the same
                // bundle.
                if (bundle.containsKey("editMode") && bundle.getBoolean("editMode")) {
                    InfluencerCreateStage1 .updateInfluencer(mContext, bundle, bundle.getInt("influencer_id"));
                } else {
                    InfluencerCreateStage1.createInfluencer(mContext, bundle);
                }
            }
        } else {
            // The title carries the count, e.g. "2 Mandatory Unanswered" when two mandatory
            // questions are blank.
            BaseFragment.ShowAlertDialog(mContext, unansweredMandatoryQuestion + " Mandatory Unanswered" , "Kindly answer all the mandatory questions to submit.");
        }
    }


    @Override
    public void CloseClick() throws Exception {
}

}
