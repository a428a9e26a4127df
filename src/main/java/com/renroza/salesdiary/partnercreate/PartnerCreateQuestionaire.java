/*
 * Second page of the retailer questionnaire. It reuses the base recycler questionnaire with the
 * partner type set to retailer. On save, pending edits are stored as answer rows and checked with
 * regex validation. The answer rows are then turned into a JSON "params" list inside "param_json"
 * in the shared bundle. The mandatory-question counts are merged into running totals in the same
 * bundle, and the bundle is passed to PartnerCreateStage1 to update an existing retailer or create
 * a new one.
 */
package com.renroza.salesdiary.partnercreate;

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

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PartnerCreateQuestionaire extends BaseRecyclerQuestionnaireFragment {

    /**
     * What this page last added to "total_mandatory_items" in the bundle, so a repeated save can
     * take it back before adding the new count.
     */
    private int addedMandatoryItems = 0;
    /**
     * What this page last added to "mandatory_filled", used in the same way as
     * addedMandatoryItems.
     */
    private int addedMandatoryFilled = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The close button is hidden, and CloseClick does nothing on this page, so the page is
        // left by saving or by going back.
        Button btnClose=mView.findViewById(R.id.closeButton);
        btnClose.setVisibility(View.GONE);

        // The back handler is registered against the activity; when a back press arrives it
        // removes the search click listener and this handler before passing the press on to the
        // activity's normal back handling.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

               scope.main().searchView.setOnSearchClickListener(null);
                scope.main().setOnBackPressed(null,null);
                scope.main().onBackPressed();


            }
        },requireActivity());

        return view;
    }

    @Override
    protected String setFragmentTitle() {
        return "Part 2";
    }

    @Override
    public void LoadData() throws Exception {
        // partnerType is set before super.LoadData so the base loads retailer questions, and
        // disableEdit is set after it so it overrides whatever the base left.
        partnerType = "retailer";
       super.LoadData();
        disableEdit=false;
    }

    @Override
    public void SaveClick() throws Exception {


        // Text typed into the last edited field may not be an answer row yet, so it is stored here
        // before the rows are read; empty text is skipped, and the row is cleared so a second save
        // does not add it again.
        if (lastEdittedRow!=null&&!lastEdittedText.equalsIgnoreCase(""))
        {
            createAnswerRow(lastEdittedRow.getInt("id"),0,lastEdittedText,"","",lastEdittedRow);
            lastEdittedRow=null;
        }


        // The pending comment is stored in the same way, as an answer row with only the comment
        // filled.
        if (lastEdittedCommentRow!=null&&!lastEdittedComment.equalsIgnoreCase(""))
        {
            createAnswerRow(lastEdittedCommentRow.getInt("id"),0,"",lastEdittedComment,"",lastEdittedCommentRow);
            lastEdittedCommentRow=null;
        }

        // With no answer rows nothing happens: no params, no counts and no call to create or
        // update the retailer.
        if (answerRows.size() > 0) {
            // checkRegex returns an empty string when every answer passes, otherwise the message
            // shown to the user.
            String validationFailMessage=checkRegex();
            if(!validationFailMessage.equalsIgnoreCase("")){
                BaseFragment.ShowAlertDialog(mContext,"Validation Failed",validationFailMessage);
                return;
            }

            // Each param holds s for section, n for attribute name, v for value and t for type.
            // Text values are stored as entered.
            JSONArray params = new JSONArray();
            for (OEDataRow row : answerRows) {

                // opt keeps the attribute name so later rows with the same name can be merged into
                // one param; it stays empty when the row has no attribute_name.
                String opt = "";


                JSONObject param = new JSONObject();
                JSONArray list;
                JSONObject body;

                if (row.hasField("section"))
                    param.put("s", row.getString("section"));

                if (row.hasField("attribute_name")) {
                    param.put("n", row.getString("attribute_name"));
                    opt = row.getString("attribute_name");
                }
                // v starts as the plain answer text; the selection branches below replace it with
                // a list.
                param.put("v", row.getString("answer_text"));

                // changed becomes true when this row's value was appended to an earlier param, in
                // which case this row's own param is not added.
                boolean changed = false;

                //Selection or prepopulated answers
                if (row.hasField("type") && (row.getString("type").equalsIgnoreCase("selection")||row.getString("type").equalsIgnoreCase("prepopulate"))) {


                    if (!row.hasField("remarks")||!row.getString("remarks").equalsIgnoreCase("removed"))
                    {
                        if (row.hasField("allow_remarks") && row.getBoolean("allow_remarks")) {


                            // With remarks allowed, each answer becomes an object from answer text
                            // to remark. For example, two "brand" rows answering A with remark x
                            // and B with remark y give one param whose v is [{"A":"x"},{"B":"y"}].
                            param.put("t", "list");

                            // Earlier params are searched by name, ignoring case, and the first
                            // match takes the value.
                            for (int i = 0; i < params.length(); i++) {
                                body = params.getJSONObject(i);
                                if (body.has("n") && body.getString("n").equalsIgnoreCase(opt)) {
                                    list = body.getJSONArray("v");
                                    JSONObject remarkBody = new JSONObject();
                                    remarkBody.put(row.getString("answer_text"), row.getString("remarks"));
                                    list.put(remarkBody);
                                    changed = true;
                                    break;
                                }
                            }

                            if (!changed) {
                                list = new JSONArray();
                                JSONObject remarkBody = new JSONObject();
                                remarkBody.put(row.getString("answer_text"), row.getString("remarks"));
                                list.put(remarkBody);
                                param.put("v", list);
                            }

                        } else {
                            // Without remarks, answers sharing a name are gathered into one plain
                            // array; two rows answering A and B give v ["A","B"].
                            param.put("t", "array");
                            if (params.length() > 0) {
                                for (int i = 0; i < params.length(); i++) {
                                    body = params.getJSONObject(i);
                                    if (body.has("n") && body.getString("n").equalsIgnoreCase(opt)) {
                                        list = body.getJSONArray("v");
                                        list.put(row.getString("answer_text"));
                                        changed = true;
                                        break;
                                    }
                                }
                            }
                            if (!changed) {
                                list = new JSONArray();
                                list.put(row.getString("answer_text"));
                                param.put("v", list);
                            }
                        }
                    }
                    else
                    {
                        // Removed answers are left out of the params
                        continue;
                    }
                }
                else if (row.hasField("type") && !(row.getString("type").equalsIgnoreCase("text")||row.getString("type").equalsIgnoreCase("single choice"))) {
                    // Types other than text and single choice carry their type name in t; text and
                    // single choice get no t and keep v as a string.
                    param.put("t", row.getString("type"));
                }
                // Only rows that started a new param are appended, so each attribute name of a
                // selection question appears once.
                if (!changed)
                    params.put(param);
            }

            // An existing param_json keeps its other keys; only "params" is replaced.
            if (bundle.containsKey("param_json")) {
                JSONObject object = new JSONObject(bundle.getString("param_json"));
                object.put("params", params);
                bundle.putString("param_json", object.toString());
            } else {
                JSONObject object = new JSONObject();
                object.put("params", params);
                bundle.putString("param_json", object.toString());
            }


            int totalMandatoryItems=0;
            int totalMandatoryFilled=0;


            // Counting needs a questionnaire id; without one both counts stay 0.
            if (questionnaireRow.hasField("id")) {

                try {
                    // The item total is the size of the returned list, while only rows flagged
                    // mandatory can be counted as filled. An exception is printed and leaves the
                    // counts as they stood at that point.
                    List<OEDataRow> mandatoryQuestions = getMandatoryQuestionRows(mContext, answerRows, questionnaireRow);
                    totalMandatoryItems = mandatoryQuestions.size();
                    if (answerRows.size()>0) {

                        for (OEDataRow row : mandatoryQuestions) {
                            if (row.hasField("mandatory")&&row.getBoolean("mandatory")) {

                                // A mandatory question counts once as filled when any answer row
                                // with the same attribute name, ignoring case, has non-empty
                                // answer text; the break keeps multi-answer questions from
                                // counting twice.
                                for (OEDataRow answerRow : answerRows) {

                                    if (row.getString("attribute_name").equalsIgnoreCase(answerRow.getString("attribute_name"))) {

                                        if (answerRow.hasField("answer_text")){

                                            if (!answerRow.getString("answer_text").equalsIgnoreCase("")) {

                                                totalMandatoryFilled++;

                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                        }

                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }

            }

            // Counts are added to those already in the bundle, so they cover every page of the
            // flow. For example, 3 earlier items plus 4 here gives 7. A second save on this page
            // first takes back what the earlier one added.
            if (bundle.containsKey("total_mandatory_items"))
            {
                // For example, a bundle total of 7 that includes 4 from this page's earlier save,
                // with 5 found now, becomes 7 - 4 + 5 = 8.
                bundle.putInt("total_mandatory_items",(bundle.getInt("total_mandatory_items"))-addedMandatoryItems+totalMandatoryItems);
            }
            else
            {
                bundle.putInt("total_mandatory_items",totalMandatoryItems);
            }

            if (bundle.containsKey("mandatory_filled"))
            {
                bundle.putInt("mandatory_filled",(bundle.getInt("mandatory_filled"))-addedMandatoryFilled+totalMandatoryFilled);
            }
            else{
                bundle.putInt("mandatory_filled",totalMandatoryFilled);
            }
            // These values are kept so the next save on this page can subtract them.
            addedMandatoryItems = totalMandatoryItems;
            addedMandatoryFilled = totalMandatoryFilled;


            // In edit mode the retailer given by "retailer_id" is updated; otherwise a new
            // retailer is created from the bundle.
            if (bundle.containsKey("editMode") && bundle.getBoolean("editMode")) {
                PartnerCreateStage1.updateRetailer(mContext,bundle,bundle.getInt("retailer_id"));
            } else {                          //Creates a new retailer
                PartnerCreateStage1.createRetailer(mContext,bundle);
            }

        }
    }

    /**
     * Nothing happens here, because the close button is hidden in onCreateView.
     */
    @Override
    public void CloseClick() throws Exception {

    }
}
