/*
 * Lists sale inspection questions for one retailer and lets the user answer them one at a time in
 * a popup. onCreateView reads the retailer and inspection ids from the arguments, fills in missing
 * questionnaire names with a SQL update, then loads every question row. CreateListItemView draws
 * each row, looks up the saved inspection line for that question, and shows either the answer name
 * or a red "Not Answered" text. Tapping a row opens showRemarksPopUp; its confirm button creates
 * or updates an inspection line, then opens the popup for the question whose id is one higher. The
 * inspection id is shared state: while it is zero, the first match found by a lookup on retailer
 * and OEDate.getDayBefore(0) is stored and reused by every later row and answer.
 */
package com.renroza.salesdiary.PartnerInspection;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class SaleInspectionQuestionList extends BaseListFragment {
    public static final BaseLogger aLog = BaseLogger.getLogger("SaleInspectionQuestionList");
    /**
     * Radio group of the popup built most recently; each showRemarksPopUp call replaces it, and
     * the confirm handler reads the choice from it.
     */
    RadioGroup rg = null;
    /**
     * Synced question ids of the questionnaire checked last in the confirm handler's search.
     */
    List<Object> questions = new ArrayList<>();
    int retailer_id = 0;
    /**
     * Number of questionnaire rows, set by the confirm handler just before its search.
     */
    int question_size = 0;
    /**
     * Questionnaire last found to hold the answered question; it keeps its earlier value when none
     * matches.
     */
    int questionnaire_id = 0;
    /**
     * Zero until the arguments or a lookup give an id; after that it is reused by every later row
     * and answer.
     */
    int partner_inspection_id = 0;
    RadioButton rb_coldfusion;
    /**
     * Maps an answer record id to the description view of an unanswered row; it is made new for
     * each row drawn, so it holds at most one entry.
     */
    public static HashMap<String, Object> answerstextview;
    /**
     * Answer picked in the most recently confirmed popup.
     */
    public static OEDataRow selectedanswer;

    @Override
    public Boolean isMainModule() {
        return false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            // A missing key leaves the id at zero, which triggers the inspection lookup later.
            Bundle bundle = getArguments();
            if (bundle.containsKey("retailer_id")) {
                retailer_id = bundle.getInt("retailer_id");
            }
            if (bundle.containsKey("inspection_id")) {
                partner_inspection_id = bundle.getInt("inspection_id");
            }
            List<OEDataRow> recordList = null;
            // Questions whose questionnaire name is still null.
            recordList = db(getActivity()).selectRaw("questionnaire_name is null");
            if (recordList.size() > 0) {
                String listIds = "";
                for (OEDataRow temp : recordList) {
                    // Builds a list with a leading comma, e.g. ids 3 and 7 give ",3,7";
                    // replaceFirst then drops the first comma to give "3,7" for the IN clause.
                    listIds += "," + temp.getInt("id");
                }
                String questionIds = listIds.replaceFirst(",", "");
                // Fill in the missing questionnaire names from the questionnaire/question relation
                String query = "UPDATE "
                        + " sale_inspection_question "
                        + "SET questionnaire_name = (SELECT Q.name FROM sale_inspection_questionnaire Q WHERE Q.id = (SELECT N.questionnaire FROM inspection_questionnaire_quest_rel N WHERE N.question= sale_inspection_question.id ) ) "
                        + " WHERE sale_inspection_question.id IN (" + questionIds + ")";

                // The update runs only when some names were missing, so an empty IN list is never
                // sent.
                db(getActivity()).ExecuteQuery(query);
            }
            // Loaded after the update so the list sees the filled-in names; a failure above is
            // logged and the view is still created.
            mRecordsList = db(getActivity()).select();
        } catch (Exception e) {
            aLog.error(e);
        }

        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {

            @Override
            public void onClicked(View v) {
                // The sync runs through PerformAsyncTask: first the service's data sync, then a
                // sync request for the provider authority, then the menu fragment closes.
                BaseFragment.PerformAsyncTask(getActivity(), "Syncing Sale Inspection",
                        new Callable<String>() {
                            public String call() {
                                PartnerInspectionService.performSyncData(getActivity());
                                scope.main().requestSync(PartnerInspectionProvider.AUTHORITY);
                                closeMenuFragment();
                                return null;
                            }

                        });

            }
        });

        return rootView;

    }


    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Question table that backs this list.
        return new SaleInspectionQuestionDB(context);
    }


    @Override
    public String setFragmentTitle() {
        return ("Sale Inspection Question");
    }

    @Override
    public LinearLayout CreateListItemView(final Context context, final OEDataRow row, View view)
            throws Exception {
        LinearLayout layoutView = super.CreateListItemView(context, row, view);


        RenderNameField(layoutView, row.getString("name"));
        RenderDetailsField((layoutView), "Answer");
        // Every row starts as unanswered; a saved line found below changes how it is shown.
        TextView t = RenderDescriptionField((layoutView), "Not Answered");
        t.setTextColor(Color.RED);
        answerstextview = new HashMap<>();
        // Without a given inspection, use today's inspection of this retailer
        if (partner_inspection_id == 0) {
            List<OEDataRow> recordList = new PartnerInspectionDB(getActivity()).selectRaw(
                    "partner_id = " + retailer_id + " and "
                            + "create_time LIKE '%"
                            + OEDate.getDayBefore(0)
                            + "%'");
            // Takes the first match; with no match the id stays zero, and the lines query below
            // looks for inspection_id 0.
            if (recordList.size() > 0) {
                partner_inspection_id = recordList.get(0).getInt("id");
            }
        }
        // Saved lines for this retailer, question and inspection.
        List<OEDataRow> partnerLinesList = new PartnerInspectionLinesDB(getActivity()).select("partner_id = ? and question_id"
                + "= ? and "
                + "inspection_id = ?", new String[]{
                        String.valueOf(retailer_id),
                        String.valueOf(row.getInt("id")), String.valueOf(partner_inspection_id)},
                null, null, null);
        if (partnerLinesList.size() != 0) {
            // The last row returned is taken as the latest answer.
            OEDataRow getLatestRecord = partnerLinesList.get(partnerLinesList.size() - 1);
            OEDataRow answer = new SaleInspectionAnswerDB(getActivity()).select(getLatestRecord.getM2ORecord("answer_id").getID());
            // Renders the saved answer's name and recolours the first description text.
            RenderDescriptionField(layoutView, String.valueOf(answer.get("name")));
            t.setTextColor(Color.parseColor("#00b200"));
        } else {
            // Unanswered rows are recorded under the id returned for their answers_ids record.
            answerstextview.put(String.valueOf(row.getO2MRecord("answers_ids").get_Id()), t);
        }


        ShowContextImages(false, layoutView);
        ShowMainImage(false, layoutView);
        return layoutView;
    }


    @Override
    public void OnChildItemClickedEvent(OEDataRow row) throws Exception {
        // Opens the answer popup for the tapped question.
        showRemarksPopUp(row, getActivity());
    }

    /**
     * Builds a popup with the question title, a remarks box and one radio button per answer to the
     * question, and dims the main frame while it shows. Confirming saves one inspection line per
     * question, retailer and inspection, then chains to the next question by id.
     */
    public void showRemarksPopUp(final OEDataRow row, final Context ctx)
            throws Exception {
        LayoutInflater inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.remarks_popup, null);
        Button bt_confirm = ((Button) layout
                .findViewById(R.id.sale_inspection_confirm));
        Button bt_cancel = ((Button) layout
                .findViewById(R.id.sale_inspection_cancel));
        final EditText remark = ((EditText) layout
                .findViewById(R.id.inspection_remarks));
        final TextView question_title = ((TextView) layout.findViewById(R.id.sale_inspection_question));
        final PopupWindow popupWindow = new PopupWindow(layout,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        final RelativeLayout rl = (RelativeLayout) layout.findViewById(R.id.rloptions);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Places the radio group below the options layout it is added to later.
        params.addRule(RelativeLayout.BELOW, R.id.rloptions);
        rg = new RadioGroup(getActivity());
        rg.setLayoutParams(params);
        final List<OEDataRow> answers = new SaleInspectionAnswerDB(getActivity()).select("question_id = ?",
                new String[]{
                        row.getString("id")
                });
        question_title.setText(row.getString("name"));
        // Buttons are added in the same order as answers, so a child index maps straight to
        // answers.get(index).
        for (int i = 0; i < answers.size(); i++) {
            rb_coldfusion = new RadioButton(getActivity());
            rb_coldfusion.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            rb_coldfusion.setText(answers.get(i).getString("name"));
            rb_coldfusion.setTextColor(Color.parseColor("#657985"));
            rb_coldfusion.setTextSize(16);
            rb_coldfusion.setPadding(0, 0, 0, 0);
            rg.addView(rb_coldfusion);
        }
        bt_confirm.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // With nothing checked, getCheckedRadioButtonId gives -1, no child matches and the
                // index is negative, so nothing is saved; checking the third button gives 2 and
                // answers.get(2).
                int selectedId = rg.indexOfChild(rg.findViewById(rg.getCheckedRadioButtonId()));
                if (selectedId >= 0
                        && answers.size() > 0) {
                    selectedanswer = answers.get(selectedId);
                    try {
                        // An answer id of zero or less is not saved; a message is shown instead.
                        if (selectedanswer != null && selectedanswer.getInt("id") > 0) {
                            // Without a given inspection, use today's inspection of this retailer
                            if (partner_inspection_id == 0) {
                                List<OEDataRow> recordList = new PartnerInspectionDB(getActivity()).selectRaw(
                                        "date_inspection LIKE '%"
                                                + OEDate.getDayBefore(0)
                                                + "%'and "
                                                + "partner_id = " + retailer_id);
                                partner_inspection_id = recordList.get(0).getInt("id");
                            }
                            PartnerInspectionLinesDB partnerInspectionLinesDB = new PartnerInspectionLinesDB(getActivity());
                            // An existing line for this question, retailer and inspection decides
                            // between create and update below.
                            List<OEDataRow> recordListLoop = partnerInspectionLinesDB.
                                    selectRaw("question_id = " + selectedanswer.getM2ORecord("question_id").getID() + " and " +
                                            "partner_id = " + retailer_id + " and inspection_id = " + partner_inspection_id);

                            int questionID = selectedanswer.getM2ORecord("question_id").getID();
                            question_size = new SaleInspectionQuestionnareDB(getActivity()).select().size();
                            // Find the questionnaire that contains this question
                            for (int i = 0; i < question_size; i++) {
                                // getSyncedIds turns the questionnaire's questions into a list of
                                // ids; if several questionnaires hold the question, the last one
                                // in row order wins.
                                questions = OEDatabase.getSyncedIds(new SaleInspectionQuestionnareDB(getActivity()).select().get(i).getM2MRecord("questions_ids").browseEach());
                                if (questions.contains(questionID)) {
                                    questionnaire_id = new SaleInspectionQuestionnareDB(getActivity()).select().get(i).getInt("id");
                                }
                            }
                            List<Object> answerlist = new ArrayList<>();
                            answerlist.add(selectedanswer.getInt("id"));
                            // Values for the inspection line; the remarks come straight from the
                            // text box and may be empty.
                            OEValues val = new OEValues();
                            val.put("inspection_id", partner_inspection_id);
                            val.put("answer_id", selectedanswer.get("id"));
                            val.put("partner_id", retailer_id);
                            val.put("question_id", selectedanswer.getM2ORecord("question_id").getID());
                            val.put("questionnaire_id", questionnaire_id);
                            val.put("user_id", OEUser.current(getActivity()).getUserId());
                            val.put("remarks", remark.getText().toString());
                            // With no existing line a new one is created; otherwise the first
                            // match is overwritten, so answering again replaces the earlier
                            // answer.
                            if (recordListLoop.size() == 0) {
                                partnerInspectionLinesDB.create(val);
                            } else {
                                partnerInspectionLinesDB.update(val, recordListLoop.get(0).getInt("id"));
                            }

                            // Starts the service's partner sync right after the write.
                            PartnerInspectionService.PerformSyncForPartner(getActivity());
                        } else {
                            Toast.makeText(getActivity(), "Please select valid retailer", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        aLog.error(e);
                        Toast.makeText(getActivity(), "Answer could not be saved", Toast.LENGTH_LONG).show();
                        // After a failed save the popup stays open and the chain to the next
                        // question stops.
                        return;
                    }

                }
                // Also reached when nothing was selected: the dim is cleared and the popup closes
                // without saving.
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
                // Continue with the next question, if there is one
                if (new SaleInspectionQuestionDB(getActivity()).select("id = ?", new String[]{String.valueOf(row.getInt("id") + 1)}).size() != 0) {
                    // The next question is the one whose id is exactly one higher, e.g. question
                    // 13 after question 12; a gap in the ids ends the chain.
                    OEDataRow recordSet = new SaleInspectionQuestionDB(getActivity()).select("id = ?", new String[]{String.valueOf(row.getInt("id") + 1)}).get(0);
                    showRemarksPopUp(recordSet, ctx);
                }
            }

        });

        bt_cancel.setOnClickListener(new SingleClickListener() {

            @Override
            public void onClicked(View v) {

                // Cancel closes without saving and does not move on to the next question.
                new AppScope(getActivity()).main().mainframe
                        .getForeground().setAlpha(0);

                popupWindow.dismiss();

            }
        });

        // Being focusable lets the remarks box take typing and, with the background set below,
        // lets outside touches dismiss the popup.
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {

                // Clears the dim on every dismissal, including outside touches.
                new AppScope(getActivity()).main().mainframe
                        .getForeground().setAlpha(0);

                popupWindow.dismiss();

            }
        });

        popupWindow.setBackgroundDrawable(new ColorDrawable());

        // Dims the main frame behind the popup; each close path sets the alpha back to 0.
        new AppScope(getActivity()).main().mainframe
                .getForeground().setAlpha(220);
        // The group is added and the popup shown in a task posted to the drawer layout, which is
        // the anchor for the window.
        scope.main().mDrawerLayout.post(new Runnable() {

            public void run() {
                rl.addView(rg);
                popupWindow.showAtLocation(
                        scope.main().mDrawerLayout,
                        Gravity.CENTER, 0, 50);
            }
        });


    }
}
