/*
 * Shows one questionnaire as a scrolling list of questions, keeps each answer the user gives in
 * the shared answerRows list, and keeps a progress bar in step with that list. onCreate starts
 * answerRows empty. onCreateView binds the views and calls LoadData, which reads the questionnaire
 * id from the arguments, loads the top-level questions and attaches the nested adapter. Each bound
 * row draws an input chosen by the question's type; when it changes, the row calls
 * createAnswerRow, or for selection questions opens a popup that writes back itself, and both
 * paths recompute progress. A chosen single-choice option can open a nested list of child
 * questions, and changing that choice drops the answers below the old option. Static helpers count
 * total and mandatory questions from the database for a given set of answers, and subclasses
 * supply the close and submit actions.
 */
package com.renroza.salesdiary.base;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.support.OEDialog;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.profiling.AnswerDB;
import com.renroza.salesdiary.profiling.AnswerSelectionPopupAdapter;
import com.renroza.salesdiary.profiling.PartnerAnswerDB;
import com.renroza.salesdiary.profiling.QuestionDB;
import com.renroza.salesdiary.profiling.QuestionnaireDB;
import com.renroza.salesdiary.profiling.ResultDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.MathHelper;
import com.google.android.gms.maps.model.LatLng;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.io.File;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

/**
 * Abstract base for questionnaire screens: a subclass provides CloseClick and SaveClick, which the
 * footer buttons call. It also acts as the LocationPicker listener, so a picked point flows
 * through onLocationSelected into FetchLocation and ends up as text in a location row. Most state
 * here is public and mutable, and the adapters, the popup and the progress code all read and write
 * the same answerRows list rather than copies of it.
 */
public abstract class BaseRecyclerQuestionnaireFragment extends BaseFragment implements LocationPicker.LocationPickerListener {

    /**
     * Static, so one value is shared by every instance and stays set until something assigns it
     * again. LoadData compares it, ignoring case, with influencer, leads, retailer and project;
     * for any other value, including the empty default, the attribute_name check is skipped.
     */
    public static String partnerType = "";
    /**
     * zipcode, city, area, zone, state and country are filled by FetchLocation.onPostExecute from
     * the AddressSD returned for the picked point. Only the success path assigns them, so a failed
     * lookup leaves the previous values in place.
     */
    public String zipcode;
    public String city;
    public String area;
    public String zone;
    public String state;
    public String country;
    public View mView;
    /**
     * In-memory answers for the whole questionnaire, created empty in onCreate. Each row is keyed
     * by question_id and may carry answer_id, answer_text, remarks, local_path and fields copied
     * from its question. Selection answers can have several rows per question, and a deselected
     * one is kept with remarks set to "removed" instead of being deleted, so code that reads
     * answers must skip such rows, as the adapter and the popup do.
     */
    public List<OEDataRow> answerRows;
    public RecyclerView questionsList;
    public BaseSubChildRecylcerViewAdapter baseSubChildRecylcerViewAdapter;
    /**
     * Top-level questions of the loaded questionnaire in section then sequence order. LoadData
     * stamps each with list_position_sequence equal to its index, which the adapter uses both for
     * numbering and for finding the previous row when drawing section headers.
     */
    public List<OEDataRow> mRecordsList;
    /**
     * Active child questions of the same questionnaire, loaded with the same filter on the
     * questionnaire relation and the same section then sequence order as mRecordsList.
     */
    public List<OEDataRow> childQuestionsList;
    /**
     * When true, inputs are disabled, no change listeners are attached and onCreateView hides the
     * summary card that holds the close and submit buttons. LoadData sets it to false whenever it
     * finds the questionnaire.
     */
    public boolean disableEdit;
    /**
     * Image view and upload area of the image row tapped most recently. The activity-result
     * listener updates these fields rather than its own holder's views, so a tap must set them
     * before the capture intent starts.
     */
    ImageView answerImage;
    RelativeLayout bill_upload_lyt;
    public Bundle bundle;
    /**
     * Question row whose image is being captured, set together with answerImage and
     * bill_upload_lyt on a tap, and passed to createAnswerRow once the crop result arrives.
     */
    OEDataRow clickedQuestionRow;
    public OEUser userData;
    /**
     * Loaded in LoadData from the questionnaire_id argument; every progress and mandatory count
     * below uses its id to filter through profile_questionnaire_quest_rel.
     */
    public OEDataRow questionnaireRow;
    /**
     * Wired to CloseClick and SaveClick in onCreateView, and only when editing is enabled.
     */
    public Button closeButton;
    public Button submitButton;
    /**
     * Progress bar and its counter text, bound in onCreateView. setProgress writes to both, so it
     * can only succeed after onCreateView has bound them; createAnswerRow calls it on every
     * answer.
     */
    public RoundCornerProgressBar progressSurvey;
    public TextView progressTxt;
    /**
     * Answer field of the location row whose map icon was tapped. FetchLocation writes the address
     * into it, which fires that row's text watcher and so commits the answer.
     */
    public EditText edtAnswer;
    /**
     * Scratch list recreated by removeLinkedAnswers and filled by the recursive
     * getLinkedAnswerRows before its rows are taken out of answerRows.
     */
    List<OEDataRow> removeLinkedAnswers;
    /**
     * Text typed into a text-style answer but not yet committed. The watcher sets the row and the
     * text on each change; the focus handler commits through createAnswerRow and then clears the
     * row reference if it still points at that row.
     */
    public OEDataRow lastEdittedRow;
    public String lastEdittedText;
    /**
     * Same pending-edit pair for the remarks field, set by its watcher and cleared by its focus
     * handler.
     */
    public OEDataRow lastEdittedCommentRow;
    public String lastEdittedComment;
    /**
     * Adapter of the popup opened last; the popup's add-more and confirm handlers read its current
     * rows through this field.
     */
    AnswerSelectionPopupAdapter answerSelectionPopupAdapter;

    @Nullable
    @Override
    protected String setFragmentTitle() {
        return "Questions List";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new QuestionDB(context);
    }

    /**
     * Returns null: this screen adds no drawer items of its own.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Called by the close button's SingleClickListener, which is attached only when editing is
     * enabled.
     */
    public abstract void CloseClick() throws Exception;

    /**
     * Called by the submit button's listener, under the same condition as CloseClick.
     */
    public abstract void SaveClick() throws Exception;

    /**
     * Starts a FetchLocation for the point with address lookup on. The task shows a progress
     * dialog and, when it finishes, writes into edtAnswer, so edtAnswer must already point at a
     * location row's field.
     */
    public void onLocationSelected(Context context, Double lat, Double lng) throws Exception {
        new FetchLocation(context, lat, lng, true).execute();
    }

    /**
     * Counts the questions a saved result exposes. It reads the result's stored partner answers,
     * reduces each to a plain row with integer question_id and answer_id plus its text fields, and
     * passes them to getQuestionRows, so child questions unlocked by those answers are counted
     * too. With an empty resultId there are no answers, so the child part adds nothing and only
     * active top-level questions are counted.
     */
    public static int getQuestionsCount(String resultId, Context context, OEDataRow questionnaireRow) throws Exception {
        List<OEDataRow> partnerAnswerRows = new ArrayList<>();
        if (!resultId.equalsIgnoreCase("")) {
            OEDataRow resultRow = new ResultDB(context).select(resultId);

            // ResultDB.select takes the id string; the answer query then filters on that row's
            // numeric id.
            List<OEDataRow> answerRows = new PartnerAnswerDB(context).selectRaw("result_id = " + resultRow.getInt("id"));
            for (OEDataRow row : answerRows) {
                OEDataRow temp_row = new OEDataRow();
                temp_row.put("id", row.getInt("id"));

                // Many-to-one fields are flattened to their ids so these rows carry the same
                // integer fields that getQuestionRows reads from answerRows.
                if (row.hasField("question_id"))
                    temp_row.put("question_id", row.getM2ORecord("question_id").getID());
                if (row.hasField("answer_id"))
                    temp_row.put("answer_id", row.getM2ORecord("answer_id").getID());
                if (row.hasField("answer_text"))
                    temp_row.put("answer_text", row.getString("answer_text"));
                if (row.hasField("remarks"))
                    temp_row.put("remarks", row.getString("remarks"));
                if (row.hasField("local_path"))
                    temp_row.put("local_path", row.getString("local_path"));
                if (row.hasField("store_fname"))
                    temp_row.put("store_fname", row.getString("store_fname"));

                if (row.hasField("id"))
                    temp_row.put("id", row.getInt("id"));
                partnerAnswerRows.add(temp_row);
            }
        }

        // getQuestionRows catches its own query errors and returns the list it had built, so a
        // failing query lowers the count instead of throwing here.
        List<OEDataRow> mRecordsList = getQuestionRows(context, partnerAnswerRows, questionnaireRow);

        return mRecordsList.size();
    }

    /**
     * LocationPicker callback; forwards the chosen coordinates with the fragment's own context.
     */
    @Override
    public void onLocationSelected(LatLng newLatLng) throws Exception {
        onLocationSelected(mContext, newLatLng.latitude, newLatLng.longitude);
    }

    /**
     * Reports whether two different rows share an answer_id; rows without that field never match.
     * Every ordered pair is compared, so the work grows with the square of the list size. For
     * answer ids 5, 7, 5 the first and third rows match and the result is true; an empty or
     * single-row list gives false.
     */
    public static boolean checkDuplicates(List<OEDataRow> answers) {
        boolean result = false;
        for (int i = 0; i < answers.size(); i++) {
            for (int j = 0; j < answers.size(); j++) {
                if (i != j) {
                    if (answers.get(i).hasField("answer_id") && answers.get(j).hasField("answer_id")) {
                        if (answers.get(i).getInt("answer_id").equals(answers.get(j).getInt("answer_id"))) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Opens a date picker set to today's date.
     */
    private static void showDayPicker(Context context, EditText answer_edt) {
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener callBack = (view, year, monthOfYear, dayOfMonth) -> {

            // The text is the day number, the first three letters of the month name in the default
            // locale, and the year, joined by spaces. monthOfYear is zero-based, which matches the
            // indexing of the getMonths array. Setting the text fires the date row's watcher,
            // which commits it through createAnswerRow.
            String dateText = dayOfMonth + " " + new DateFormatSymbols().getMonths()[monthOfYear].substring(0, 3) + " " + year;
            answer_edt.setText(dateText);

        };
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, callBack, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    /**
     * Checks stored text answers against per-question patterns. For each top-level question and
     * each answer row for it, a non-empty regex in config_json must match the whole answer_text,
     * since String.matches anchors both ends: the pattern [0-9]{6} rejects 12345. The first
     * failure returns a message built from the config's label, and an empty string means every
     * checked answer passed. Only questions in mRecordsList are checked, and those without
     * config_json or regex are skipped.
     */
    public String checkRegex() throws Exception {
        String err_msg = "";
        for (OEDataRow qRow : mRecordsList) {
            for (int i = 0; i < answerRows.size(); i++) {
                if (answerRows.get(i).hasField("question_id") && Objects.equals(answerRows.get(i).getInt("question_id"), qRow.getInt("id"))) {
                    if (qRow.hasField("config_json")) {
                        JSONObject config_json = qRow.getJSON("config_json");
                        if (config_json != null) {

                            if (config_json.has("regex")) {
                                if (!config_json.get("regex").equals("")) {
                                    String expression = config_json.get("regex").toString();

                                    // The loop returns at the first mismatch, so only one message
                                    // is produced even when several answers fail.
                                    if (!answerRows.get(i).getString("answer_text").matches(expression)) {
                                        err_msg = "Enter a valid " + config_json.getString("label") + ".";
                                        return err_msg;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return err_msg;
    }

    /**
     * Returns true when any row lacks a positive answer_id or, for a question with allow_remarks,
     * lacks a non-empty answer_value. For rows answer_id 4 with answer_value x and a blank second
     * row, the blank row fails and the result is true. An empty list gives false. The popup calls
     * this before adding a row and before confirming.
     */
    public static boolean checkEmpty(List<OEDataRow> answers, OEDataRow questionRow) {
        boolean result = false;
        for (int i = 0; i < answers.size(); i++) {
            if (!answers.get(i).hasField("answer_id") || answers.get(i).getInt("answer_id") <= 0) {
                result = true;
                break;
            } else if (questionRow.hasField("allow_remarks") && questionRow.getBoolean("allow_remarks")) {
                if (!answers.get(i).hasField("answer_value") || answers.get(i).getString("answer_value").equalsIgnoreCase("")) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns how many mandatory questions still lack an answer, as a count difference. It gathers
     * the distinct question_ids of answer rows whose question is marked mandatory, then subtracts
     * that count from the number getMandatoryQuestionRows reports for these answers. For 4
     * mandatory questions with answers covering 3 of them the result is 1; setProgress treats 0 as
     * complete. Each answer row costs one QuestionDB lookup.
     */
    public static int checkMandatory(Context context, List<OEDataRow> answerRows, OEDataRow questionnaireRow) throws Exception {
        List<Integer> questionIds = new ArrayList<>();
        List<OEDataRow> mandatoryQuestions = getMandatoryQuestionRows(context, answerRows, questionnaireRow);

        for (int j = 0; j < answerRows.size(); j++) {
            boolean exist = false;

            if (answerRows.get(j).hasField("question_id")) {
                OEDataRow questionRow = new QuestionDB(context).select(answerRows.get(j).getInt("question_id"));
                // Only a mandatory question leaves exist false here; answers to other questions,
                // and rows without question_id, are kept out of the count.
                if (questionRow.hasField("mandatory") && questionRow.getBoolean("mandatory")) {

                }else {
                    exist = true;
                }
            }else {
                exist = true;
            }

            // Several rows can belong to one question, as with multi-answer selections, so an id
            // already collected is not added again.
            if (!exist) {
                for (int i = 0; i < questionIds.size(); i++) {
                    if (answerRows.get(j).hasField("question_id")) {
                        if (answerRows.get(j).getInt("question_id").equals(questionIds.get(i))) {
                            exist = true;
                            break;
                        }
                    }
                }
            }
            if (!exist) {
                questionIds.add(answerRows.get(j).getInt("question_id"));
            }
        }
        int count = 0;
        // Equal sizes give 0; otherwise the difference is returned as it is, without clamping.
        if (mandatoryQuestions.size() != questionIds.size()) {
            int records = mandatoryQuestions.size() - questionIds.size();
            count = records;
        }

        return count;
    }

    /**
     * Lists the mandatory questions currently in play: active mandatory top-level questions linked
     * to the questionnaire through profile_questionnaire_quest_rel, followed by active mandatory
     * child questions whose triggering answer_id appears among the given answers. Each part is
     * ordered by sequence. Any query error is printed and the list built so far is returned.
     */
    public static List<OEDataRow> getMandatoryQuestionRows(Context context, List<OEDataRow> answerRows, OEDataRow questionnaireRow) {
        List<OEDataRow> questionRows = new ArrayList<>();
        try {
            questionRows = new QuestionDB(context).selectRaw(" mandatory = 'true' and active = 'true' and note !='child' and id in " +
                    "( select question from profile_questionnaire_quest_rel where questionnaire = " + questionnaireRow.getInt("id") + ") ", " Order by sequence ");
            List<Integer> answer_ids = new ArrayList<>();
            for (OEDataRow row : answerRows) {
                if (row.hasField("answer_id")) {
                    answer_ids.add(row.getInt("answer_id"));
                }
            }
            // The id list's toString, such as [3, 8], loses its brackets to become 3, 8 inside the
            // IN clause.
            questionRows.addAll(new QuestionDB(context).selectRaw(" mandatory = 'true' and active = 'true' and note ='child' and answer_id in " +
                    "(" + answer_ids.toString().replace("[", "").replace("]", "") + ")" +
                    " and id in ( select question from profile_questionnaire_quest_rel where questionnaire = " + questionnaireRow.getInt("id") + ") ", " Order by sequence "));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return questionRows;
    }

    /**
     * Same two-part query as getMandatoryQuestionRows without the mandatory filter, plus one rule:
     * an answer only unlocks children when the question it answers is itself reachable. If that
     * question hangs off a parent answer, shown by a positive answer_id on the question, some
     * answer row must carry that parent id. For example, if question 20 sits under answer 5, an
     * answer 9 to question 20 unlocks 9's children only while a row with answer_id 5 exists. Only
     * that one level is checked.
     */
    public static List<OEDataRow> getQuestionRows(Context context, List<OEDataRow> answerRows, OEDataRow questionnaireRow) {
        List<OEDataRow> questionRows = new ArrayList<>();
        try {
            questionRows = new QuestionDB(context).selectRaw(" active = 'true' and note !='child' and id in " +
                    "( select question from profile_questionnaire_quest_rel where questionnaire = " + questionnaireRow.getInt("id") + ") ", " Order by sequence ");

            List<Integer> answer_ids = new ArrayList<>();

            for (OEDataRow row : answerRows) {
                if (row.hasField("answer_id")) {
                    // Rows that reach this lookup must carry question_id as well as answer_id.
                    OEDataRow questionRow = new QuestionDB(context).select(row.getInt("question_id"));

                    boolean isValidAnswer = true;
                    if (questionRow.hasField("answer_id") && questionRow.getM2ORecord("answer_id").getID() > 0) {
                        isValidAnswer = false;
                        for (OEDataRow answerRow : answerRows) {
                            if (answerRow.hasField("answer_id") && answerRow.getInt("answer_id") == questionRow.getM2ORecord("answer_id").getID()) {
                                isValidAnswer = true;
                            }
                        }
                    }

                    if (isValidAnswer) {
                        answer_ids.add(row.getInt("answer_id"));
                    }

                }
            }
            questionRows.addAll(new QuestionDB(context).selectRaw(" active = 'true' and note ='child' and answer_id in " +
                    "(" + answer_ids.toString().replace("[", "").replace("]", "") + ")" +
                    " and id in ( select question from profile_questionnaire_quest_rel where questionnaire = " + questionnaireRow.getInt("id") + ") ", " Order by sequence "));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return questionRows;
    }

    /**
     * Recomputes the screen's progress from answerRows. The percentage is answered distinct
     * questions over getQuestionRows' total, times 100, passed through MathHelper.round and
     * intValue, then capped at 100; for 2 of 8 that is 25. With no questions it is 100 if anything
     * is answered, else 0. The bar and text turn green when checkMandatory reports 0 or the
     * percentage is above 75, yellow above 50, and red otherwise.
     */
    private void setProgress() throws Exception {
        int companyProgress;
        float total_questions = getQuestionRows(mContext, answerRows, questionnaireRow).size();

        List<Integer> mpany_list = getAnsweredQuestionIds("");

        float questions_answered = mpany_list.size();

        if (total_questions > 0) {
            // Both counts are floats, so the division keeps its fraction; with integers 2 / 8
            // would give 0.
            float calprogress = ((questions_answered / total_questions) * 100);
            companyProgress = MathHelper.round(calprogress, 2).intValue();
            if (companyProgress > 100) {
                companyProgress = 100;
            }
        } else if (questions_answered > 0) {
            companyProgress = 100;
        } else {
            companyProgress = 0;
        }
        // A zero here forces green even when the percentage is low, because every counted
        // mandatory question then has an answer.
        int last_question_index = checkMandatory(mContext, answerRows, questionnaireRow);
        if (last_question_index == 0) {
            progressSurvey.setProgressColor(mContext.getResources().getColor(R.color.submit_green));
            progressTxt.setTextColor(mContext.getResources().getColor(R.color.submit_green));
        } else if (companyProgress > 75) {
            progressSurvey.setProgressColor(mContext.getResources().getColor(R.color.submit_green));
            progressTxt.setTextColor(mContext.getResources().getColor(R.color.submit_green));
        } else if (companyProgress > 50) {
            progressSurvey.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
            progressTxt.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
        } else {
            progressSurvey.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
            progressTxt.setTextColor(mContext.getResources().getColor(R.color.colorRed));
        }
        progressSurvey.setProgress(companyProgress);
        progressTxt.setText(Math.round(questions_answered) + "/" + Math.round(total_questions));
    }

    /**
     * Collects distinct question_ids from answerRows in first-seen order. With a non-empty
     * section, an answer counts only if its question's section matches ignoring case, which costs
     * one QuestionDB lookup per row; an empty section counts every row. Rows without question_id
     * never contribute. For rows on questions 3, 3, 5 the result is [3, 5].
     */
    public List<Integer> getAnsweredQuestionIds(String section) throws Exception {
        List<Integer> mpany_list = new ArrayList<>();
        for (int i = 0; i < answerRows.size(); i++) {
            boolean duplicate = false;

            boolean isValidAnswer = true;
            if (!section.equals("") && answerRows.get(i).hasField("question_id")) {
                OEDataRow questionRow = new QuestionDB(mContext).select(answerRows.get(i).getInt("question_id"));

                isValidAnswer = true;
                if (!questionRow.hasField("section") || !questionRow.getString("section").equalsIgnoreCase(section)) {
                    isValidAnswer = false;
                }
            }

            // Out-of-section rows reuse the duplicate flag so the add step below skips them.
            if (!isValidAnswer) {
                duplicate = true;
            }
            for (int j = 0; j < mpany_list.size(); j++) {
                if (answerRows.get(i).hasField("question_id") && answerRows.get(i).getInt("question_id").equals(mpany_list.get(j))) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate && answerRows.get(i).hasField("question_id")) {
                mpany_list.add(answerRows.get(i).getInt("question_id"));
            }
        }
        return mpany_list;
    }

    /**
     * Merges one answer into answerRows and refreshes progress. Selection and prepopulate
     * questions may hold one row per option, so an existing row must match both question and
     * answer_text; every other type holds a single row per question, matched by question alone.
     * Errors are logged and swallowed, so callers never see a failure.
     */
    public void createAnswerRow(int question_id, int answer_id, String answer_text, String remarks, String local_path, OEDataRow questionRow) {
        try {
            int row_exists;
            if (questionRow.getString("type").equalsIgnoreCase("selection") || questionRow.getString("type").equalsIgnoreCase("prepopulate")) {
                row_exists = -1;
                for (int i = 0; i < answerRows.size(); i++) {
                    if (answerRows.get(i).hasField("question_id")) {
                        if (answerRows.get(i).getInt("question_id") == question_id && answerRows.get(i).getString("answer_text").equalsIgnoreCase(answer_text)) {
                            row_exists = i;
                            break;
                        }
                    }
                }
            } else {
                row_exists = -1;
                for (int i = 0; i < answerRows.size(); i++) {
                    if (answerRows.get(i).hasField("question_id")) {
                        if (answerRows.get(i).getInt("question_id") == question_id) {
                            row_exists = i;
                            break;
                        }
                    }
                }
            }

            // When a row exists, answerRow is that same object, so the puts below change the
            // stored row directly.
            OEDataRow answerRow = new OEDataRow();
            if (row_exists > -1) {
                answerRow = answerRows.get(row_exists);
            }
            // An empty answer_text or local_path, and an answer_id of 0 or less, leave the stored
            // values untouched. remarks has no such guard and is always overwritten, so a call
            // with an empty remark clears the saved one. A call carrying only a remark, as the
            // remarks field makes, keeps the existing answer_text.
            if (!answer_text.equals("")) {
                answerRow.put("answer_text", answer_text);
            }
            if (!local_path.equals("")) {
                answerRow.put("local_path", local_path);
            }
            if (answer_id > 0)
                answerRow.put("answer_id", answer_id);

            answerRow.put("remarks", remarks);

            answerRow.put("question_id", question_id);
            // Question fields are copied onto the answer row; multianswer defaults to false when
            // the question lacks that field.
            if (questionRow.hasField("section"))
                answerRow.put("section", questionRow.getString("section"));

            if (questionRow.hasField("type"))
                answerRow.put("type", questionRow.getString("type"));

            if (questionRow.hasField("attribute_name"))
                answerRow.put("attribute_name", questionRow.getString("attribute_name"));

            if (questionRow.hasField("allow_remarks")) {
                answerRow.put("allow_remarks", questionRow.getBoolean("allow_remarks"));
            }
            if(questionRow.hasField("name"))
                answerRow.put("name", questionRow.getString("name"));

            if (questionRow.hasField("multianswer")) {
                answerRow.put("multianswer", questionRow.getBoolean("multianswer"));
            } else {
                answerRow.put("multianswer", false);
            }

            // A child question, one with an answer_id field, is stored only while some answer row
            // carries that parent answer id. Otherwise a new row is dropped, although an existing
            // row has already received the puts above because it is the same object.
            boolean validAnswer = true;
            if (questionRow.hasField("answer_id")) {
                validAnswer = false;
                for (OEDataRow row : answerRows) {
                    if (row.hasField("answer_id") && row.getInt("answer_id") == questionRow.getM2ORecord("answer_id").getID()) {
                        validAnswer = true;
                    }
                }
            }

            if (validAnswer) {
                if (row_exists > -1) {
                    answerRows.set(row_exists, answerRow);

                    // After an update, every other row with the same answer_id is dropped, leaving
                    // the updated row as the only one for that option. Rows are compared by
                    // reference, so the updated row itself stays.
                    OEDataRow firstRow = answerRows.get(row_exists);
                    List<OEDataRow> removeRows = new ArrayList<>();
                    for (OEDataRow row : answerRows) {
                        if (row != firstRow && firstRow.hasField("answer_id") && row.hasField("answer_id")) {
                            if (firstRow.getInt("answer_id") == row.getInt("answer_id")) {
                                removeRows.add(row);
                            }
                        }
                    }
                    answerRows.removeAll(removeRows);
                } else {
                    answerRows.add(answerRow);
                }
            }

            // Progress is refreshed after every call, even when nothing was stored.
            setProgress();
        } catch (Exception e) {
            aLog.error(e);
            e.printStackTrace();
        }
    }

    /**
     * Opens the map picker at the given point with this fragment as target, so the picker reports
     * back through onLocationSelected(LatLng).
     */
    public void showLocationPickerDialog(double lat, double lng) {
        LocationPicker starPicker = new LocationPicker(lat, lng, false);
        starPicker.setTargetFragment(this, 498);
        starPicker.show(new AppScope(mContext).main().getSupportFragmentManager(), "LocationPicker");
    }

    /**
     * answerRows is replaced with an empty list each time the fragment is created, so a new
     * instance starts with no answers in this list; bundle keeps the arguments for LoadData.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userData = OEUser.current(mContext);
        bundle = getArguments();
        answerRows = new ArrayList<>();
    }

    /**
     * Needs bundle and questionsList to be set first, which onCreate and onCreateView do in that
     * order. Without a questionnaire_id argument nothing is loaded and mRecordsList stays null. A
     * found questionnaire yields its top-level and child questions; a missing one shows an alert
     * and leaves an empty list.
     */
    public void LoadData() throws Exception {
        if (bundle != null) {
            if (bundle.containsKey("questionnaire_id")) {
                questionnaireRow = new QuestionnaireDB(getActivity()).select(bundle.getInt("questionnaire_id"));
                if (questionnaireRow != null) {

                    // Ordering by section first keeps each section's questions together, which the
                    // adapter's header logic needs, since it only compares a row with the row
                    // before it.
                    mRecordsList = db(mContext).selectRaw(" active = 'true' and note !='child' and id in " +
                            "( select question from profile_questionnaire_quest_rel where questionnaire = " + questionnaireRow.getInt("id") + ") ", " Order by section,sequence asc");
                    childQuestionsList = db(mContext).selectRaw(" active = 'true' and note ='child' and id in " +
                            "( select question from profile_questionnaire_quest_rel where questionnaire = " + questionnaireRow.getInt("id") + ") ", " Order by section,sequence asc");

                    // For these four partner types the flag turns true at the first question
                    // without attribute_name, and the alert's confirm button leaves the screen
                    // through the main activity's back handling before dismissing itself.
                    boolean shouldQuestionnaireFix = false;
                    if (partnerType.equalsIgnoreCase("influencer") || partnerType.equalsIgnoreCase("leads") || partnerType.equalsIgnoreCase("retailer") || partnerType.equalsIgnoreCase("project")) {
                        // Every question needs an attribute name for these partner types
                        for (OEDataRow row : mRecordsList) {
                            if (!row.hasField("attribute_name")) {
                                shouldQuestionnaireFix = true;
                                break;
                            }
                        }

                        if (shouldQuestionnaireFix) {
                            ShowAlertDialog(mContext, "Config Error!", "Contact support team - Attribute config error.", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    new AppScope(mContext).main().onBackPressed();
                                    sweetAlertDialog.dismiss();
                                }
                            });
                        }
                    }
                    disableEdit = false;

                } else {
                    // A null questionnaire gets an empty list so the size check below attaches no
                    // adapter.
                    ShowAlertDialog(mContext, "Failed to load Questionnaire!", "Questionnaire missing or expired. Please contact support team.");
                    mRecordsList = new ArrayList<>();
                }

                if (mRecordsList.size() > 0) {

                    // list_position_sequence must equal the row's index in the adapter's list: the
                    // adapter numbers questions from it, so index 0 shows 1., and uses it to look
                    // up the previous row.
                    for (int i = 0; i < mRecordsList.size(); i++) {
                        mRecordsList.get(i).put("list_position_sequence", i);
                    }

                    // false marks these as top-level rows, so no grey child border is drawn;
                    // nested scrolling is turned off on the list.
                    baseSubChildRecylcerViewAdapter = new BaseSubChildRecylcerViewAdapter(mRecordsList, getActivity(), false);
                    questionsList.setAdapter(baseSubChildRecylcerViewAdapter);
                    questionsList.setNestedScrollingEnabled(false);
                    baseSubChildRecylcerViewAdapter.notifyDataSetChanged();
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                    questionsList.setLayoutManager(linearLayoutManager);
                }
            }
        }
    }

    /**
     * Binds the views before LoadData, since LoadData attaches its adapter to questionsList, and
     * runs setProgress last because it needs questionnaireRow and the progress views. In read-only
     * mode the buttons get no listeners and the summary card is hidden. Any exception is printed
     * and the inflated view is still returned.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.base_recyler_questionnaire, container, false);

        questionsList = mView.findViewById(R.id.questionsList);
        LinearLayout summaryCardView = mView.findViewById(R.id.summary_card);
        LinearLayout recyclerLytView = mView.findViewById(R.id.recyclerLyt);

        closeButton = mView.findViewById(R.id.closeButton);
        submitButton = mView.findViewById(R.id.submitButton);

        progressSurvey = mView.findViewById(R.id.progressSurvey);
        progressTxt = mView.findViewById(R.id.progressTxt);

        try {
            LoadData();
            if (!disableEdit) {
                closeButton.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        CloseClick();
                    }
                });

                submitButton.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        SaveClick();
                    }
                });
            } else {
                summaryCardView.setVisibility(View.GONE);
            }
            setProgress();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mView;
    }

    /**
     * Removes every answer to question_id and, through the child questions those answers unlock,
     * every answer further down the chain. If question 1 answered with option 5 unlocks question
     * 7, and question 7 answered with option 9 unlocks question 12, then removing for question 1
     * takes out the rows for 1, 7 and 12. A lookup error stops the walk early, but the rows
     * gathered so far are still removed.
     */
    private void removeLinkedAnswers(int question_id) {
        removeLinkedAnswers = new ArrayList<>();
        try {
            getLinkedAnswerRows(question_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < removeLinkedAnswers.size(); i++) {
            answerRows.remove(removeLinkedAnswers.get(i));
        }
    }

    /**
     * Depth-first walk: each row answering question_id is queued, and for each of its answer ids
     * the child questions found by answer_id are walked in turn. The recursion goes as deep as the
     * chain of child questions. Rows are queued by reference, so the removal step deletes exactly
     * these objects.
     */
    private void getLinkedAnswerRows(int question_id) throws Exception {
        for (int i = 0; i < answerRows.size(); i++) {
            if (answerRows.get(i).hasField("question_id") && answerRows.get(i).getInt("question_id") == question_id) {
                removeLinkedAnswers.add(answerRows.get(i));

                if (answerRows.get(i).hasField("answer_id")) {
                    List<OEDataRow> childQuestionRows = new QuestionDB(mContext).selectRaw("answer_id = " + answerRows.get(i).getInt("answer_id"));
                    if (childQuestionRows.size() > 0) {
                        for (OEDataRow childQuestionRow : childQuestionRows) {
                            getLinkedAnswerRows(childQuestionRow.getInt("id"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Full-screen popup for selection and prepopulate questions. It builds the option rows the
     * popup adapter edits, shows the popup's own progress, and on confirm writes the chosen
     * options into answerRows, marks dropped ones as removed and rewrites the row's summary text.
     * Any other type gets the config error layout and cannot be confirmed. Errors while building
     * are printed and logged.
     */
    private void showAnswersPopup(OEDataRow row, Context ctx, EditText answer_edt) {
        try {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.answer_selection_popup, null);
            Button answerButton = popupView.findViewById(R.id.sale_inspection_confirm);
            ImageView closeButton = popupView.findViewById(R.id.closeButton);
            TextView question = popupView.findViewById(R.id.sale_inspection_question);


            PopupWindow popupWindow = new PopupWindow(
                    popupView,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );

            LinearLayout config_error_lyt = popupView.findViewById(R.id.config_error_lyt);
            RoundCornerProgressBar progressSurvey = popupView.findViewById(R.id.progressSurvey);
            TextView progressTxt = popupView.findViewById(R.id.progressTxt);

            LinearLayout selection_answer_lyt = popupView.findViewById(R.id.selection_answer_lyt);
            TextView add_more = popupView.findViewById(R.id.add_more_txv);

            ImageView mandatory_txv = popupView.findViewById(R.id.product_priority);
            TextView noteTxv = popupView.findViewById(R.id.note_txv);
            TextView tvStatus = popupView.findViewById(R.id.tvStatus);
            LinearLayout layoutStatus = popupView.findViewById(R.id.layoutStatus);
            // A non-empty resource_name shows the status strip with it and the tagging_type,
            // following the same rule as the list rows.
            if (row.hasField("resource_name") && !row.getString("resource_name").equalsIgnoreCase("")) {
                layoutStatus.setVisibility(View.VISIBLE);
                noteTxv.setText(row.getString("resource_name"));
                tvStatus.setText(row.getString("tagging_type"));
            } else {
                layoutStatus.setVisibility(View.GONE);
            }
            config_error_lyt.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.rloptions);
            if (row.hasField("mandatory")) {
                if (row.getBoolean("mandatory")) {
                    mandatory_txv.setVisibility(View.VISIBLE);
                } else {
                    mandatory_txv.setVisibility(View.GONE);
                }
            } else {
                mandatory_txv.setVisibility(View.GONE);
            }
            // Numbered from list_position_sequence like a top-level list row; unlike the list, no
            // parent prefix is added for child questions.
            question.setText((row.getInt("list_position_sequence") + 1) + "." + row.getString("name"));

            // Existing answers for this question, skipping rows marked removed; they seed the
            // popup's rows.
            List<OEDataRow> selectedAnsRows = new ArrayList<>();
            for (int i = 0; i < answerRows.size(); i++) {
                if (!(answerRows.get(i).hasField("question_id") && answerRows.get(i).getInt("question_id").equals(row.getInt("id")))) {
                    continue;
                }
                if (answerRows.get(i).hasField("remarks") && answerRows.get(i).getString("remarks").equalsIgnoreCase("removed")) {
                } else {
                    selectedAnsRows.add(answerRows.get(i));
                }
            }
            if (row.getString("type").equalsIgnoreCase("selection") || row.getString("type").equalsIgnoreCase("prepopulate")) {

                List<OEDataRow> selectedData;
                selection_answer_lyt.setVisibility(View.VISIBLE);
                // Prepopulate lists every option of the question at once, newest id first, each
                // row holding its option id and its position. When answers already exist, a chosen
                // option also carries its saved remarks as answer_value.
                if (row.getString("type").equalsIgnoreCase("prepopulate")) {
                    if (selectedAnsRows.size() == 0) {
                        selectedData = new ArrayList<>();
                        List<OEDataRow> oeAnswerData = new AnswerDB(mContext).selectRaw("question_id = " + row.getInt("id"), " Order by id desc");
                        for (int i = 0; i < oeAnswerData.size(); i++) {
                            OEDataRow temp_row = new OEDataRow();
                            temp_row.put("answer_id", oeAnswerData.get(i).getInt("id"));
                            temp_row.put("position", i);
                            selectedData.add(temp_row);
                        }
                    } else {
                        selectedData = new ArrayList<>();
                        List<OEDataRow> oeAnswerData = new AnswerDB(mContext).selectRaw("question_id = " + row.getInt("id"), " Order by id desc");
                        for (int i = 0; i < oeAnswerData.size(); i++) {
                            OEDataRow temp_row = new OEDataRow();
                            for (int j = 0; j < selectedAnsRows.size(); j++) {
                                if (oeAnswerData.get(i).hasField("id") && selectedAnsRows.get(j).hasField("answer_id")) {
                                    if (oeAnswerData.get(i).getInt("id").equals(selectedAnsRows.get(j).getInt("answer_id"))) {
                                        temp_row.put("answer_value", selectedAnsRows.get(j).getString("remarks"));
                                        temp_row.put("answer_id", selectedAnsRows.get(j).getInt("answer_id"));
                                    }
                                }
                            }
                            // Options with no saved answer still get their own id, so every
                            // prepopulate row has an answer_id.
                            if (!temp_row.hasField("answer_id") || temp_row.getInt("answer_id") <= 0)
                                temp_row.put("answer_id", oeAnswerData.get(i).getInt("id"));
                            temp_row.put("position", i);
                            selectedData.add(temp_row);
                        }
                    }
                } else {
                    // Plain selection starts with one blank row to pick into, or with one row per
                    // saved answer carrying its remarks as answer_value.
                    if (selectedAnsRows.size() == 0) {
                        selectedData = new ArrayList<>();
                        selectedData.add(new OEDataRow());
                    } else {
                        selectedData = new ArrayList<>();
                        for (int i = 0; i < selectedAnsRows.size(); i++) {
                            OEDataRow temp_row = new OEDataRow();
                            temp_row.put("answer_value", selectedAnsRows.get(i).getString("remarks"));
                            temp_row.put("answer_id", selectedAnsRows.get(i).getInt("answer_id"));
                            temp_row.put("position", i);
                            selectedData.add(temp_row);
                        }
                    }
                }

                // The adapter receives the question id along with the rows; add-more and confirm
                // later read the edited rows back through getAnswers.
                answerSelectionPopupAdapter = new AnswerSelectionPopupAdapter(selectedData, mContext, row.getInt("id"));
                RecyclerView answersRecyclerView = popupView.findViewById(R.id.rvAnswers);
                answersRecyclerView.setAdapter(answerSelectionPopupAdapter);
                answersRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

                // Add more appears only for multi-answer selection questions; prepopulate already
                // shows every option.
                if (!(row.getString("type").equalsIgnoreCase("prepopulate")) && row.hasField("multianswer") && row.getBoolean("multianswer")) {
                    add_more.setVisibility(View.VISIBLE);
                } else {
                    add_more.setVisibility(View.GONE);
                }

                // Adds a blank row only when every current row passes checkEmpty. A non-empty
                // lastAnswer is first copied into the last row, and it is reset after a successful
                // add so the new row starts blank.
                add_more.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        List<OEDataRow> selectedData = answerSelectionPopupAdapter.getAnswers();
                        if (!AnswerSelectionPopupAdapter.lastAnswer.equals("")) {
                            selectedData.get(selectedData.size() - 1).put("answer_value", AnswerSelectionPopupAdapter.lastAnswer);
                        }

                        boolean empty = checkEmpty(selectedData, row);
                        if (!empty) {
                            AnswerSelectionPopupAdapter.lastAnswer = "";
                            selectedData.add(selectedData.size(), new OEDataRow());
                            answerSelectionPopupAdapter.setData(selectedData);
                        } else {
                            Toast.makeText(ctx, "Answer value cannot be empty", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            } else {
                selection_answer_lyt.setVisibility(View.GONE);
                config_error_lyt.setVisibility(View.VISIBLE);
            }

            // Same calculation and colour rules as setProgress, drawn on the popup's own bar and
            // text instead of the screen's.
            float questions_answered = getAnsweredQuestionIds("").size();
            float total_questions = getQuestionRows(mContext, answerRows, questionnaireRow).size();
            int companyProgress;
            if (total_questions > 0) {
                float calprogress = ((questions_answered / total_questions) * 100);
                companyProgress = MathHelper.round(calprogress, 2).intValue();
                if (companyProgress > 100) {
                    companyProgress = 100;
                }
            } else if (questions_answered > 0) {
                companyProgress = 100;
            } else {
                companyProgress = 0;
            }
            int last_question_index = checkMandatory(mContext, answerRows, questionnaireRow);
            if (last_question_index == 0) {
                progressSurvey.setProgressColor(mContext.getResources().getColor(R.color.submit_green));
                progressTxt.setTextColor(mContext.getResources().getColor(R.color.submit_green));
            } else if (companyProgress > 75) {
                progressSurvey.setProgressColor(mContext.getResources().getColor(R.color.submit_green));
                progressTxt.setTextColor(mContext.getResources().getColor(R.color.submit_green));
            } else if (companyProgress > 50) {
                progressSurvey.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                progressTxt.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
            } else {
                progressSurvey.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                progressTxt.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            }
            progressSurvey.setProgress(companyProgress);
            progressTxt.setText(Math.round(questions_answered) + "/" + Math.round(total_questions));

            // Validation runs first. The last row always receives lastAnswer, even an empty one,
            // and then checkEmpty must pass; with allow_remarks the first row's answer_value must
            // also be non-empty, and without it at least one row must exist. Any type other than
            // selection or prepopulate fails validation and only shows the toast.
            answerButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    boolean validate = true;
                    if (row.getString("type").equalsIgnoreCase("selection") || row.getString("type").equalsIgnoreCase("prepopulate")) {
                        List<OEDataRow> selectedData = answerSelectionPopupAdapter.getAnswers();
                        // The last row is indexed directly, so the adapter is expected to hold at
                        // least one row here.
                        selectedData.get(selectedData.size() - 1).put("answer_value", AnswerSelectionPopupAdapter.lastAnswer);

                        boolean empty = checkEmpty(selectedData, row);
                        if (empty) {
                            Toast.makeText(ctx, "Answer Value cannot be empty", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (row.hasField("allow_remarks") && row.getBoolean("allow_remarks")) {
                            if (selectedData.size() > 0) {
                                if (selectedData.get(0).getString("answer_value").equalsIgnoreCase("")) {
                                    validate = false;
                                }
                            } else {
                                validate = false;
                            }
                        } else {
                            if (selectedData.size() > 0) {

                            } else {
                                validate = false;
                            }
                        }
                    } else {
                        validate = false;
                    }

                    // Write-back: each chosen option reuses the answer row for this question with
                    // the same answer_id, or starts a new one. answer_text comes from the option's
                    // name in AnswerDB and remarks from answer_value. Reusing a row replaces its
                    // remarks, so an option once marked removed becomes active again when it is
                    // chosen.
                    if (validate) {
                        if (row.getString("type").equalsIgnoreCase("selection") || row.getString("type").equalsIgnoreCase("prepopulate")) {
                            List<OEDataRow> selectedData = answerSelectionPopupAdapter.getAnswers();

                            List<Integer> newAnswers = new ArrayList<>();
                            for (OEDataRow selectedDataRow : selectedData) {
                                int row_exists = -1;
                                for (int i = 0; i < answerRows.size(); i++) {
                                    if (answerRows.get(i).hasField("question_id") && answerRows.get(i).getInt("question_id").equals(row.getInt("id"))) {

                                        if (answerRows.get(i).hasField("answer_id") && answerRows.get(i).getInt("answer_id").equals(selectedDataRow.getInt("answer_id"))) {
                                            row_exists = i;
                                            break;
                                        }
                                    }
                                }
                                OEDataRow answerRow = new OEDataRow();
                                if (row_exists > -1) {
                                    answerRow = answerRows.get(row_exists);
                                }
                                OEDataRow oeAnswerData = new AnswerDB(mContext).select(selectedDataRow.getInt("answer_id"));
                                answerRow.put("answer_text", oeAnswerData.getString("name"));
                                answerRow.put("answer_id", selectedDataRow.getInt("answer_id"));
                                answerRow.put("remarks", selectedDataRow.getString("answer_value"));
                                answerRow.put("question_id", row.getInt("id"));

                                if (row.hasField("section"))
                                    answerRow.put("section", row.getString("section"));

                                if (row.hasField("allow_remarks")) {
                                    answerRow.put("allow_remarks", row.getBoolean("allow_remarks"));
                                }else {
                                    answerRow.put("allow_remarks", false);
                                }

                                if (row.hasField("type"))
                                    answerRow.put("type", row.getString("type"));

                                if (row.hasField("attribute_name"))
                                    answerRow.put("attribute_name", row.getString("attribute_name"));

                                if (row.hasField("name"))
                                    answerRow.put("name", row.getString("name"));


                                if (row_exists > -1) {
                                    answerRows.set(row_exists, answerRow);
                                } else {
                                    answerRows.add(answerRow);
                                }
                                newAnswers.add(selectedDataRow.getInt("answer_id"));
                            }

                            // Rows of this question whose answer_id was not confirmed are marked
                            // removed rather than deleted. With saved options 3 and 4 and
                            // confirmed options 4 and 6, option 3 is marked removed, 4 is updated
                            // and 6 is appended.
                            for (int i = 0; i < answerRows.size(); i++) {
                                if (answerRows.get(i).hasField("question_id") && answerRows.get(i).getInt("question_id").equals(row.getInt("id"))) {
                                    boolean foundAnswer = false;
                                    for (Integer newAnswerId : newAnswers) {
                                        if (answerRows.get(i).hasField("question_id") && answerRows.get(i).getInt("question_id").equals(row.getInt("id"))) {
                                            if (answerRows.get(i).hasField("answer_id") && answerRows.get(i).getInt("answer_id").equals(newAnswerId)) {
                                                foundAnswer = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!foundAnswer) {
                                        answerRows.get(i).put("remarks", "removed");
                                    }
                                }
                            }
                        }
                        //Dismiss the popup window
                        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                        // The main frame's foreground alpha is set back to 0 before the popup
                        // closes, undoing the raise made when it opened.
                        popupWindow.dismiss();

                        try {
                            // Progress is recomputed from the updated answerRows before the
                            // summary text is rebuilt.
                            setProgress();
                            List<OEDataRow> mRows = new ArrayList<>();
                            for (int i = 0; i < answerRows.size(); i++) {
                                if (answerRows.get(i).hasField("question_id") && answerRows.get(i).getInt("question_id").equals(row.getInt("id"))) {
                                    if (answerRows.get(i).hasField("remarks") && answerRows.get(i).getString("remarks").equalsIgnoreCase("removed")) {
                                    } else {
                                        mRows.add(answerRows.get(i));
                                    }
                                }
                            }
                            // The row's field is rewritten directly rather than through the
                            // adapter: active answers are joined by commas as answer_text, with
                            // -remarks appended when remarks is non-empty, giving for example
                            // Red-2,Blue. With no active answers the field keeps its old text.
                            if (mRows.size() > 0) {
                                String answer_edtString = "";
                                for (int i = 0; i < mRows.size(); i++) {
                                    if (i == 0) {
                                        if (mRows.get(i).hasField("remarks") && !mRows.get(i).getString("remarks").equalsIgnoreCase("")) {
                                            answer_edtString = mRows.get(i).getString("answer_text") + "-" + mRows.get(i).getString("remarks");
                                        } else {
                                            answer_edtString = mRows.get(i).getString("answer_text");
                                        }
                                    } else {
                                        if (mRows.get(i).hasField("remarks") && !mRows.get(i).getString("remarks").equalsIgnoreCase("")) {
                                            answer_edtString = answer_edtString + "," + mRows.get(i).getString("answer_text") + "-" + mRows.get(i).getString("remarks");
                                        } else {
                                            answer_edtString = answer_edtString + "," + mRows.get(i).getString("answer_text");
                                        }
                                    }
                                }
                                answer_edt.setText(answer_edtString);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(ctx, "Kindly Enter the Answer", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Closing discards the popup's edits; only confirm writes to answerRows.
            closeButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    //Dismiss the popup window
                    new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });

            // Focusable so the popup takes input, including the back key. Every way it closes ends
            // in this dismiss listener, which also resets the foreground alpha.
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            // The main frame's foreground alpha rises from 0 to 220 of 255 behind the popup while
            // it shows, and each dismissal path sets it back to 0.
            new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);
            popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 50);


        } catch (Exception e) {
            e.printStackTrace();
            aLog.error(e);
        }


    }

    /**
     * Renders questions for both the top-level list and the nested child lists, one instance per
     * list. A row's input is picked from its type, its saved state comes from the fragment's
     * answerRows, and changes go back through createAnswerRow or the popup. Single-choice rows
     * create a further instance for the chosen option's children, so the nesting repeats as deep
     * as the child chain goes.
     */
    public class BaseSubChildRecylcerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<OEDataRow> question_list;
        private Context mContext;
        /**
         * True for nested lists; their rows get the grey bordered background.
         */
        boolean childQuestions;

        /**
         * Replaces the list and context and redraws every row.
         */
        public void setData(List<OEDataRow> question_list, Context mContext) {
            this.question_list = question_list;
            this.mContext = mContext;
            notifyDataSetChanged();
        }

        public BaseSubChildRecylcerViewAdapter(List<OEDataRow> question_list, Context mContext, boolean childQuestions) {
            super();
            this.question_list = question_list;
            this.mContext = mContext;
            this.childQuestions = childQuestions;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.survey_question_list_item, parent, false);
            return new ChildRecyclerItem(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            try {
                // Holders are marked not recyclable so they are not reused for other positions,
                // which keeps the listeners and the radio group added below tied to this one
                // question. The row layout is tagged with its question so click handlers can read
                // the row when clicked.
                holder.setIsRecyclable(false);
                ((ChildRecyclerItem) holder).answerEditTextLyt.setClickable(false);
                ((ChildRecyclerItem) holder).list_item_lyt.setTag(question_list.get(position));
                ((ChildRecyclerItem) holder).answer_edt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // On the keyboard's Next action the field searches for a view to its left
                        // and asks it for forward focus; if that view refuses, the action is
                        // consumed, otherwise false lets the default Next handling run.
                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            View currentFocus = v.focusSearch(View.FOCUS_LEFT);
                            if (currentFocus != null && !currentFocus.requestFocus(View.FOCUS_FORWARD)) {
                                return true;
                            }
                        }
                        return false;

                    }
                });
                // Child lists mark their rows with a grey bordered background.
                if (childQuestions) {
                    ((ChildRecyclerItem) holder).list_item_lyt.setBackground(mContext.getResources().getDrawable(R.drawable.grey_background_border));
                }
                // A one-element array lets the listeners below, which can only capture effectively
                // final locals, still record a file name.
                final String[] localFilePath = new String[1];

                OEDataRow row = question_list.get(position);
                if (row.hasField("resource_name") && !row.getString("resource_name").equalsIgnoreCase("")) {
                    ((ChildRecyclerItem) holder).layoutStatus.setVisibility(View.VISIBLE);
                    ((ChildRecyclerItem) holder).note_txv.setText(row.getString("resource_name"));
                    ((ChildRecyclerItem) holder).tvStatus.setText(row.getString("tagging_type"));
                } else {
                    ((ChildRecyclerItem) holder).layoutStatus.setVisibility(View.GONE);
                }

                ((ChildRecyclerItem) holder).config_error_lyt.setVisibility(View.GONE);
                ((ChildRecyclerItem) holder).answer_txt_lyt.setVisibility(View.GONE);
                ((ChildRecyclerItem) holder).bill_upload_lyt.setVisibility(View.GONE);
                ((ChildRecyclerItem) holder).checkBoxLyt.setVisibility(View.GONE);

                // A new RadioGroup is built on every bind and, at the end of binding, added to the
                // rloptions container for every type; only single-choice rows fill it with
                // buttons, so for other types it stays empty.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, R.id.rloptions);
                RadioGroup rg = new RadioGroup(mContext);
                rg.setLayoutParams(params);

                // The remarks area shows only for questions with allow_remarks true; selection
                // rows and unknown types hide it again later.
                if (row.hasField("allow_remarks")) {
                    if (row.getBoolean("allow_remarks")) {
                        ((ChildRecyclerItem) holder).remarksLyt.setVisibility(View.VISIBLE);
                    } else {
                        ((ChildRecyclerItem) holder).remarksLyt.setVisibility(View.GONE);
                    }
                } else {
                    ((ChildRecyclerItem) holder).remarksLyt.setVisibility(View.GONE);
                }

                if (row.hasField("mandatory")) {
                    if (row.getBoolean("mandatory")) {
                        ((ChildRecyclerItem) holder).mandatory_lyt.setVisibility(View.VISIBLE);
                    } else {
                        ((ChildRecyclerItem) holder).mandatory_lyt.setVisibility(View.GONE);
                    }
                } else {
                    ((ChildRecyclerItem) holder).mandatory_lyt.setVisibility(View.GONE);
                }

                // Child rows prefix their parent's number: with parent_position_sequence 2 and
                // list_position_sequence 0 the label is 2.1.Name, and a grandchild under 2.1 at
                // index 2 shows 2.1.3.Name. Rows without list_position_sequence show only the
                // name.
                if (row.hasField("list_position_sequence") && row.hasField("parent_position_sequence") && !row.getString("parent_position_sequence").equalsIgnoreCase("")) {
                    ((ChildRecyclerItem) holder).question.setText(row.getString("parent_position_sequence") + "." + (row.getInt("list_position_sequence") + 1) + "." + row.getString("name"));
                } else if (row.hasField("list_position_sequence")) {
                    ((ChildRecyclerItem) holder).question.setText((row.getInt("list_position_sequence") + 1) + "." + row.getString("name"));
                } else {
                    ((ChildRecyclerItem) holder).question.setText(row.getString("name"));
                }

                ((ChildRecyclerItem) holder).answerImage.setVisibility(View.GONE);
                ((ChildRecyclerItem) holder).dateImg.setVisibility(View.GONE);
                ((ChildRecyclerItem) holder).default_map.setVisibility(View.GONE);

                // Uses list_position_sequence as an index into question_list, which holds because
                // LoadData and the child setup assign it from the list position.
                OEDataRow previousRow = null;
                if (row.hasField("list_position_sequence") && row.getInt("list_position_sequence") > 0) {
                    previousRow = question_list.get(row.getInt("list_position_sequence") - 1);
                }

                ((ChildRecyclerItem) holder).listitem_namefield.setText("");
                // Section headers come from comparing with the previous row: the first row shows
                // its section; a section after a row without one shows a header; a row without a
                // section after one with a section shows only the separator; and a change of
                // section name, ignoring case, shows a new header. Rows A, A, B produce headers on
                // the first and third rows only.
                if (row.hasField("section") && row.hasField("list_position_sequence") && row.getInt("list_position_sequence") == 0) {
                    ((ChildRecyclerItem) holder).listitem_namefield.setText(row.getString("section"));
                    ((ChildRecyclerItem) holder).section_lyt.setVisibility(View.VISIBLE);
                    ((ChildRecyclerItem) holder).section_seperator_lyt.setVisibility(View.VISIBLE);
                } else if (previousRow != null && !previousRow.hasField("section") && row.hasField("section")) {
                    ((ChildRecyclerItem) holder).listitem_namefield.setText(row.getString("section"));
                    ((ChildRecyclerItem) holder).section_lyt.setVisibility(View.VISIBLE);
                    ((ChildRecyclerItem) holder).section_seperator_lyt.setVisibility(View.VISIBLE);
                } else if (previousRow != null && previousRow.hasField("section") && !row.hasField("section")) {
                    ((ChildRecyclerItem) holder).listitem_namefield.setText("");
                    ((ChildRecyclerItem) holder).section_lyt.setVisibility(View.GONE);
                    ((ChildRecyclerItem) holder).section_seperator_lyt.setVisibility(View.VISIBLE);
                } else if (row.hasField("section") && row.getInt("list_position_sequence") > 0 && previousRow != null && previousRow.hasField("section") && !row.getString("section").equalsIgnoreCase(previousRow.getString("section"))) {
                    ((ChildRecyclerItem) holder).listitem_namefield.setText(row.getString("section"));
                    ((ChildRecyclerItem) holder).section_lyt.setVisibility(View.VISIBLE);
                    ((ChildRecyclerItem) holder).section_seperator_lyt.setVisibility(View.VISIBLE);
                } else {
                    ((ChildRecyclerItem) holder).section_lyt.setVisibility(View.GONE);
                    ((ChildRecyclerItem) holder).section_seperator_lyt.setVisibility(View.GONE);
                }

                // Options for this question come from a parameterised query, and the saved answers
                // for it skip rows marked removed.
                List<OEDataRow> answerData = new AnswerDB(mContext).select("question_id = ?", new String[]{row.getString("id")});
                List<OEDataRow> selectedAnsRows = new ArrayList<>();
                for (int i = 0; i < answerRows.size(); i++) {
                    if (!(answerRows.get(i).hasField("question_id") && answerRows.get(i).getInt("question_id").equals(row.getInt("id")))) {
                        continue;
                    }
                    if (answerRows.get(i).hasField("remarks") && answerRows.get(i).getString("remarks").equalsIgnoreCase("removed")) {
                    } else {
                        selectedAnsRows.add(answerRows.get(i));
                    }
                }

                // The remarks field shows the remarks of the first active answer.
                if (selectedAnsRows.size() > 0) {
                    if (selectedAnsRows.get(0).hasField("remarks")) {
                        ((ChildRecyclerItem) holder).remark.setText(selectedAnsRows.get(0).getString("remarks"));
                    }
                }

                // Any type other than selection and prepopulate gets its own input; unrecognised
                // types end up showing the config error layout with the answer, upload and remarks
                // areas hidden.
                if (!(row.getString("type").equalsIgnoreCase("selection") || row.getString("type").equalsIgnoreCase("prepopulate"))) {
                    // Yes/no uses a pair of checkboxes kept mutually exclusive by the listeners:
                    // checking one unchecks the other and stores Yes or No as answer_text with
                    // answer_id 0. Because this type is matched by question alone in
                    // createAnswerRow, the single row is overwritten each time. Unchecking records
                    // nothing.
                    if (row.getString("type").equalsIgnoreCase("yes/no")) {
                        ((ChildRecyclerItem) holder).answer_txt_lyt.setVisibility(View.GONE);
                        ((ChildRecyclerItem) holder).bill_upload_lyt.setVisibility(View.GONE);
                        ((ChildRecyclerItem) holder).checkBoxLyt.setVisibility(View.VISIBLE);
                        // Saved state is restored before the listeners are attached, so restoring
                        // a box does not call createAnswerRow again.
                        if (selectedAnsRows.size() > 0 && !selectedAnsRows.get(0).getString("answer_text").equalsIgnoreCase("")) {
                            if (selectedAnsRows.get(0).getString("answer_text").equalsIgnoreCase("Yes")) {
                                ((ChildRecyclerItem) holder).yesCheckBox.setChecked(true);
                            } else if (selectedAnsRows.get(0).getString("answer_text").equalsIgnoreCase("No")) {
                                ((ChildRecyclerItem) holder).noCheckBox.setChecked(true);
                            }
                        }

                        if (disableEdit) {
                            ((ChildRecyclerItem) holder).yesCheckBox.setEnabled(false);
                            ((ChildRecyclerItem) holder).noCheckBox.setEnabled(false);
                        } else {
                            ((ChildRecyclerItem) holder).yesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        ((ChildRecyclerItem) holder).noCheckBox.setChecked(false);
                                        createAnswerRow(row.getInt("id"), 0, "Yes", "", "", row);
                                    }
                                }
                            });
                            ((ChildRecyclerItem) holder).noCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        ((ChildRecyclerItem) holder).yesCheckBox.setChecked(false);
                                        createAnswerRow(row.getInt("id"), 0, "No", "", "", row);
                                    }
                                }
                            });
                        }
                    } else if (row.getString("type").equalsIgnoreCase("single choice")) {
                        // Single choice builds one radio button per option in answerData order, so
                        // a button's index in the group is also its option's index, which the
                        // change listener relies on.
                        String selected_answer = "";
                        ((ChildRecyclerItem) holder).answer_txt_lyt.setVisibility(View.GONE);
                        ((ChildRecyclerItem) holder).bill_upload_lyt.setVisibility(View.GONE);
                        rg.removeAllViews();
                        for (int i = 0; i < answerData.size(); i++) {
                            RadioButton rb = new RadioButton(mContext);
                            rb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            rb.setText(answerData.get(i).getString("name"));
                            if (disableEdit) {
                                rb.setEnabled(false);
                            }
                            rg.addView(rb);
                        }
                        // The first active answer selects a button by its answer_id; when that
                        // field is missing, its answer_text is matched against the option names,
                        // ignoring case.
                        if (selectedAnsRows.size() > 0) {
                            if (selectedAnsRows.get(0).hasField("answer_id")) {
                                selected_answer = selectedAnsRows.get(0).getString("answer_id");
                            } else {
                                for (int i = 0; i < rg.getChildCount(); i++) {
                                    if (selectedAnsRows.get(0).getString("answer_text").equalsIgnoreCase(answerData.get(i).getString("name"))) {
                                        RadioButton rb = (RadioButton) rg.getChildAt(i);
                                        rb.setChecked(true);
                                        selected_answer = String.valueOf(answerData.get(i).getInt("id"));
                                    }
                                }
                            }
                        }
                        // The selected option's child questions are shown in the nested list,
                        // numbered from 0 and given this row's number as their parent prefix; with
                        // no children an empty adapter replaces any earlier nested list.
                        if (!selected_answer.equals("")) {
                            for (int i = 0; i < rg.getChildCount(); i++) {
                                if (selected_answer.equals(answerData.get(i).getString("id"))) {
                                    RadioButton rb = (RadioButton) rg.getChildAt(i);
                                    rb.setChecked(true);
                                    List<OEDataRow> childQuestionRows = new QuestionDB(mContext).selectRaw("answer_id = " + answerData.get(i).getInt("id"));
                                    if (childQuestionRows.size() > 0) {
                                        for (int j = 0; j < childQuestionRows.size(); j++) {
                                            childQuestionRows.get(j).put("list_position_sequence", j);

                                            if (row.hasField("parent_position_sequence") && !row.getString("parent_position_sequence").equalsIgnoreCase("")) {
                                                // A row numbered 3 under parent 2 gives its children
                                                // the prefix 2.3; a top-level row at index 2 gives
                                                // them 3.
                                                childQuestionRows.get(j).put("parent_position_sequence", row.getString("parent_position_sequence") + "." + (row.getInt("list_position_sequence") + 1));
                                            } else if (row.hasField("list_position_sequence")) {
                                                childQuestionRows.get(j).put("parent_position_sequence", (row.getInt("list_position_sequence") + 1));
                                            }
                                        }
                                        BaseSubChildRecylcerViewAdapter baseSubChildRecylcerViewAdapter = new BaseSubChildRecylcerViewAdapter(childQuestionRows, getActivity(), true);
                                        ((ChildRecyclerItem) holder).childQuestions.setAdapter(baseSubChildRecylcerViewAdapter);
                                        ((ChildRecyclerItem) holder).childQuestions.setNestedScrollingEnabled(false);
                                        baseSubChildRecylcerViewAdapter.notifyDataSetChanged();
                                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                                        ((ChildRecyclerItem) holder).childQuestions.setLayoutManager(linearLayoutManager);
                                    } else {
                                        List<OEDataRow> emptyList = new ArrayList<>();
                                        BaseSubChildRecylcerViewAdapter baseSubChildRecylcerViewAdapter = new BaseSubChildRecylcerViewAdapter(emptyList, getActivity(), true);
                                        ((ChildRecyclerItem) holder).childQuestions.setAdapter(baseSubChildRecylcerViewAdapter);
                                        ((ChildRecyclerItem) holder).childQuestions.setNestedScrollingEnabled(false);
                                        baseSubChildRecylcerViewAdapter.notifyDataSetChanged();
                                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                                        ((ChildRecyclerItem) holder).childQuestions.setLayoutManager(linearLayoutManager);
                                    }
                                }

                            }
                        }
                        // The listener is attached after preselection, so checking the saved
                        // button above does not fire it.
                        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                // The checked button's position maps back to answerData because
                                // buttons were added in that order; -1 means nothing is checked
                                // and is ignored.
                                int index = rg.indexOfChild(rg.findViewById(rg.getCheckedRadioButtonId()));
                                if (index >= 0) {
                                    if (answerData.size() > 0) {
                                        OEDataRow oeAnswerData = answerData.get(index);
                                        try {
                                            if (oeAnswerData != null && oeAnswerData.getInt("id") > 0) {

                                                // Old answers for this question and their
                                                // descendants are removed first. Single choice is
                                                // matched by question alone, so createAnswerRow
                                                // below then appends a fresh row instead of updating
                                                // a row that still points at the old option.
                                                removeLinkedAnswers(row.getInt("id"));

                                                OEDataRow chosenOptionRow = new AnswerDB(mContext).select(oeAnswerData.getInt("id"));

                                                // The nested list is rebuilt for the newly chosen
                                                // option's children, with the same numbering as at
                                                // bind time, before the answer is stored.
                                                List<OEDataRow> childQuestionRows = new QuestionDB(mContext).selectRaw("answer_id = " + chosenOptionRow.getInt("id"));
                                                if (childQuestionRows.size() > 0) {

                                                    for (int j = 0; j < childQuestionRows.size(); j++) {
                                                        childQuestionRows.get(j).put("list_position_sequence", j);

                                                        if (row.hasField("parent_position_sequence") && !row.getString("parent_position_sequence").equalsIgnoreCase("")) {
                                                            childQuestionRows.get(j).put("parent_position_sequence", row.getString("parent_position_sequence") + "." + (row.getInt("list_position_sequence") + 1));
                                                        } else if (row.hasField("list_position_sequence")) {
                                                            childQuestionRows.get(j).put("parent_position_sequence", (row.getInt("list_position_sequence") + 1));
                                                        }
                                                    }

                                                    BaseSubChildRecylcerViewAdapter baseSubChildRecylcerViewAdapter = new BaseSubChildRecylcerViewAdapter(childQuestionRows, getActivity(), true);
                                                    ((ChildRecyclerItem) holder).childQuestions.setAdapter(baseSubChildRecylcerViewAdapter);
                                                    ((ChildRecyclerItem) holder).childQuestions.setNestedScrollingEnabled(false);
                                                    baseSubChildRecylcerViewAdapter.notifyDataSetChanged();
                                                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                                                    ((ChildRecyclerItem) holder).childQuestions.setLayoutManager(linearLayoutManager);
                                                } else {
                                                    List<OEDataRow> emptyList = new ArrayList<>();
                                                    BaseSubChildRecylcerViewAdapter baseSubChildRecylcerViewAdapter = new BaseSubChildRecylcerViewAdapter(emptyList, getActivity(), true);
                                                    ((ChildRecyclerItem) holder).childQuestions.setAdapter(baseSubChildRecylcerViewAdapter);
                                                    ((ChildRecyclerItem) holder).childQuestions.setNestedScrollingEnabled(false);
                                                    baseSubChildRecylcerViewAdapter.notifyDataSetChanged();
                                                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                                                    ((ChildRecyclerItem) holder).childQuestions.setLayoutManager(linearLayoutManager);
                                                }

                                                // The stored answer_text is the option's name from
                                                // AnswerDB, and answer_id is the option's id.
                                                createAnswerRow(row.getInt("id"), oeAnswerData.getInt("id"), chosenOptionRow.getString("name"), "", "", row);
                                            } else {
                                                Toast.makeText(mContext, "Please select valid answer", Toast.LENGTH_LONG).show();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        });
                    } else if (row.getString("type").equalsIgnoreCase("text") || row.getString("type").equalsIgnoreCase("phone") || row.getString("type").equalsIgnoreCase("email") || row.getString("type").equalsIgnoreCase("number")) {
                        // comment_label overrides the Answer label when it is non-empty; location
                        // and date rows use the same rule.
                        if (row.hasField("comment_label") && !row.getString("comment_label").equalsIgnoreCase("")) {
                            ((ChildRecyclerItem) holder).textAnswerLabel.setText(row.getString("comment_label"));
                        } else {
                            ((ChildRecyclerItem) holder).textAnswerLabel.setText("Answer");
                        }
                        // Phone and number share the numeric input type with the decimal flag;
                        // email uses the email-address text variation.
                        if (row.getString("type").equalsIgnoreCase("phone")) {
                            ((ChildRecyclerItem) holder).answer_edt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        } else if (row.getString("type").equalsIgnoreCase("email")) {
                            ((ChildRecyclerItem) holder).answer_edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        } else if (row.getString("type").equalsIgnoreCase("number")) {
                            ((ChildRecyclerItem) holder).answer_edt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        } else {
                            ((ChildRecyclerItem) holder).answer_edt.setInputType(InputType.TYPE_CLASS_TEXT);
                        }
                        ((ChildRecyclerItem) holder).answer_txt_lyt.setVisibility(View.VISIBLE);
                        ((ChildRecyclerItem) holder).bill_upload_lyt.setVisibility(View.GONE);
                        // Saved text is restored before the listeners are attached, so the watcher
                        // does not treat it as an edit.
                        if (selectedAnsRows.size() > 0 && !selectedAnsRows.get(0).getString("answer_text").equalsIgnoreCase("")) {
                            ((ChildRecyclerItem) holder).answer_edt.setText(selectedAnsRows.get(0).getString("answer_text"));
                        }
                        // Text answers commit on focus change, not on each keystroke: the watcher
                        // only records the pending row and text, and the focus handler calls
                        // createAnswerRow.
                        if (disableEdit) {
                            ((ChildRecyclerItem) holder).answer_edt.setEnabled(false);
                        } else {
                            ((ChildRecyclerItem) holder).answer_edt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    // Runs on both gaining and losing focus. An empty field is
                                    // never committed, so clearing the text leaves the stored
                                    // answer as it was. Text equal to the answer saved at bind
                                    // time, ignoring case, is skipped as unchanged.
                                    try {
                                        int position = ((ChildRecyclerItem) holder).answer_edt.getText().length();
                                        ((ChildRecyclerItem) holder).answer_edt.setSelection(position);

                                        if (!((ChildRecyclerItem) holder).answer_edt.getText().toString().equalsIgnoreCase("")) {
                                            if (!(selectedAnsRows.size() > 0 && !selectedAnsRows.get(0).getString("answer_text").equalsIgnoreCase("") && selectedAnsRows.get(0).getString("answer_text").equalsIgnoreCase(((ChildRecyclerItem) holder).answer_edt.getText().toString()))) {
                                                createAnswerRow(row.getInt("id"), 0, ((ChildRecyclerItem) holder).answer_edt.getText().toString(), "", "", row);
                                                if (lastEdittedRow == row)
                                                    lastEdittedRow = null;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            ((ChildRecyclerItem) holder).answer_edt.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    int position = ((ChildRecyclerItem) holder).answer_edt.getText().length();
                                    ((ChildRecyclerItem) holder).answer_edt.setSelection(position);

                                    // Each change moves the cursor to the end and records the
                                    // pending edit unless the text is empty or equal to the answer
                                    // saved at bind time.
                                    if (!((ChildRecyclerItem) holder).answer_edt.getText().toString().equalsIgnoreCase("")) {
                                        if (!(selectedAnsRows.size() > 0 && !selectedAnsRows.get(0).getString("answer_text").equalsIgnoreCase("") && selectedAnsRows.get(0).getString("answer_text").equalsIgnoreCase(((ChildRecyclerItem) holder).answer_edt.getText().toString()))) {
                                            lastEdittedRow = row;
                                            lastEdittedText = ((ChildRecyclerItem) holder).answer_edt.getText().toString();
                                        }
                                    }
                                }
                            });
                        }
                    } else if (row.getString("type").equalsIgnoreCase("location")) {
                        // Location rows hide the text field until there is an address and use the
                        // map icon as the input; the field is made non-focusable and clickable.
                        if (row.hasField("comment_label") && !row.getString("comment_label").equalsIgnoreCase("")) {
                            ((ChildRecyclerItem) holder).textAnswerLabel.setText(row.getString("comment_label"));
                        } else {
                            ((ChildRecyclerItem) holder).textAnswerLabel.setText("Answer");
                        }
                        ((ChildRecyclerItem) holder).answer_txt_lyt.setVisibility(View.VISIBLE);
                        ((ChildRecyclerItem) holder).bill_upload_lyt.setVisibility(View.GONE);
                        ((ChildRecyclerItem) holder).answer_edt.setFocusable(false);
                        ((ChildRecyclerItem) holder).answer_edt.setClickable(true);
                        ((ChildRecyclerItem) holder).default_map.setVisibility(View.VISIBLE);
                        ((ChildRecyclerItem) holder).answer_edt.setVisibility(View.GONE);
                        // A saved address is shown in the field, which becomes visible again.
                        if (selectedAnsRows.size() > 0 && !selectedAnsRows.get(0).getString("answer_text").equalsIgnoreCase("")) {
                            ((ChildRecyclerItem) holder).answer_edt.setText(selectedAnsRows.get(0).getString("answer_text"));
                            ((ChildRecyclerItem) holder).answer_edt.setVisibility(View.VISIBLE);
                        }

                        // In read-only mode the map icon and field are disabled and no listeners
                        // are added.
                        if (disableEdit) {
                            ((ChildRecyclerItem) holder).default_map.setClickable(false);
                            ((ChildRecyclerItem) holder).answer_edt.setEnabled(false);
                        } else {
                            ((ChildRecyclerItem) holder).default_map.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View v) throws Exception {
                                    // edtAnswer is pointed at this row's field before the picker
                                    // opens so the address fetched later lands here; the picker
                                    // starts at the location tracker's best location.
                                    edtAnswer = ((ChildRecyclerItem) holder).answer_edt;
                                    Location loc = MainActivity.getLocationTracker().getBestLocation();
                                    showLocationPickerDialog(loc.getLatitude(), loc.getLongitude());
                                }
                            });
                            ((ChildRecyclerItem) holder).answer_edt.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    try {
                                        int position = ((ChildRecyclerItem) holder).answer_edt.getText().length();
                                        ((ChildRecyclerItem) holder).answer_edt.setSelection(position);

                                        // Unlike plain text rows, a location commits on every
                                        // non-empty change, so the address FetchLocation writes is
                                        // stored at once.
                                        if (!((ChildRecyclerItem) holder).answer_edt.getText().toString().equalsIgnoreCase("")) {
                                            if (!(selectedAnsRows.size() > 0 && !selectedAnsRows.get(0).getString("answer_text").equalsIgnoreCase("") && selectedAnsRows.get(0).getString("answer_text").equalsIgnoreCase(((ChildRecyclerItem) holder).answer_edt.getText().toString()))) {
                                                createAnswerRow(row.getInt("id"), 0, ((ChildRecyclerItem) holder).answer_edt.getText().toString(), "", "", row);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                    } else if (row.getString("type").equalsIgnoreCase("date")) {
                        // Date rows show a calendar icon and a non-focusable field with Pick Date
                        // as its starting text.
                        if (row.hasField("comment_label") && !row.getString("comment_label").equalsIgnoreCase("")) {
                            ((ChildRecyclerItem) holder).textAnswerLabel.setText(row.getString("comment_label"));
                        } else {
                            ((ChildRecyclerItem) holder).textAnswerLabel.setText("Answer");
                        }
                        ((ChildRecyclerItem) holder).dateImg.setVisibility(View.VISIBLE);
                        ((ChildRecyclerItem) holder).answer_txt_lyt.setVisibility(View.VISIBLE);
                        ((ChildRecyclerItem) holder).bill_upload_lyt.setVisibility(View.GONE);
                        ((ChildRecyclerItem) holder).answer_edt.setFocusable(false);
                        ((ChildRecyclerItem) holder).answer_edt.setText("Pick Date");
                        // The placeholder and any saved date are set before the watcher is
                        // attached, so neither is committed as a new answer.
                        if (selectedAnsRows.size() > 0 && !selectedAnsRows.get(0).getString("answer_text").equalsIgnoreCase("")) {
                            ((ChildRecyclerItem) holder).answer_edt.setText(selectedAnsRows.get(0).getString("answer_text"));
                        }

                        // When editable, both the field and its container open the date picker;
                        // the picker's text then reaches the watcher below.
                        if (disableEdit) {
                            ((ChildRecyclerItem) holder).answer_edt.setClickable(false);
                            ((ChildRecyclerItem) holder).answer_edt.setEnabled(false);
                            ((ChildRecyclerItem) holder).answerEditTextLyt.setClickable(false);
                        } else {
                            ((ChildRecyclerItem) holder).answerEditTextLyt.setClickable(true);
                            ((ChildRecyclerItem) holder).answer_edt.setClickable(false);
                            ((ChildRecyclerItem) holder).answerEditTextLyt.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View v) throws Exception {
                                    showDayPicker(mContext, ((ChildRecyclerItem) holder).answer_edt);
                                }
                            });

                            ((ChildRecyclerItem) holder).answer_edt.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View v) throws Exception {
                                    showDayPicker(mContext, ((ChildRecyclerItem) holder).answer_edt);
                                }
                            });
                            ((ChildRecyclerItem) holder).answer_edt.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    // Any non-empty text that differs from the date saved at bind
                                    // time is committed at once through createAnswerRow.
                                    try {
                                        int position = ((ChildRecyclerItem) holder).answer_edt.getText().length();
                                        ((ChildRecyclerItem) holder).answer_edt.setSelection(position);

                                        if (!((ChildRecyclerItem) holder).answer_edt.getText().toString().equalsIgnoreCase("")) {
                                            if (!(selectedAnsRows.size() > 0 && !selectedAnsRows.get(0).getString("answer_text").equalsIgnoreCase("") && selectedAnsRows.get(0).getString("answer_text").equalsIgnoreCase(((ChildRecyclerItem) holder).answer_edt.getText().toString()))) {
                                                createAnswerRow(row.getInt("id"), 0, ((ChildRecyclerItem) holder).answer_edt.getText().toString(), "", "", row);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else if (row.getString("type").equalsIgnoreCase("image")) {
                        // Image rows show the upload area labelled with comment_label, or Upload
                        // Answer, and hide the text area.
                        if (row.hasField("comment_label") && !row.getString("comment_label").equalsIgnoreCase("")) {
                            ((ChildRecyclerItem) holder).uploadBillText.setText(row.getString("comment_label"));
                        } else {
                            ((ChildRecyclerItem) holder).uploadBillText.setText("Upload Answer");
                        }
                        ((ChildRecyclerItem) holder).answer_txt_lyt.setVisibility(View.GONE);
                        ((ChildRecyclerItem) holder).bill_upload_lyt.setVisibility(View.VISIBLE);

                        // The main activity comes from AppScope; it receives the result listener
                        // set further down.
                        AppScope appScope = new AppScope(mContext);
                        MainActivity mainActivity = appScope.main();

                        // A saved local_path shows the file from the app's external salesdiary
                        // folder and hides the upload area; otherwise a stored store_fname is
                        // shown through PartnerAnswerDB.DisplayImage, and with neither the image
                        // stays hidden.
                        if (selectedAnsRows.size() > 0 && selectedAnsRows.get(0).hasField("local_path")) {
                            ((ChildRecyclerItem) holder).answerImage.setVisibility(View.VISIBLE);
                            localFilePath[0] = selectedAnsRows.get(0).getString("local_path");
                            File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + selectedAnsRows.get(0).getString("local_path"));
                            ((ChildRecyclerItem) holder).answerImage.setImageURI(Uri.parse(file.toString()));
                            ((ChildRecyclerItem) holder).bill_upload_lyt.setVisibility(View.GONE);
                        } else if (selectedAnsRows.size() > 0 && selectedAnsRows.get(0).hasField("store_fname")) {
                            PartnerAnswerDB.DisplayImage(mContext, ((ChildRecyclerItem) holder).answerImage, selectedAnsRows.get(0));
                        } else {
                            ((ChildRecyclerItem) holder).answerImage.setVisibility(View.GONE);
                        }
                        // In read-only mode the upload area and image are made unclickable and no
                        // capture starts.
                        if (disableEdit) {
                            ((ChildRecyclerItem) holder).bill_upload_lyt.setClickable(false);
                            ((ChildRecyclerItem) holder).answerImage.setClickable(false);
                        } else {
                            ((ChildRecyclerItem) holder).bill_upload_lyt.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View v) throws Exception {
                                    // The tap records this row and its views in fragment fields
                                    // before starting the capture intent, because the result
                                    // listener reads those fields rather than this holder.
                                    clickedQuestionRow = row;
                                    answerImage = ((ChildRecyclerItem) holder).answerImage;
                                    bill_upload_lyt = ((ChildRecyclerItem) holder).bill_upload_lyt;
                                    FileHelper.imageCaptureIntent(mContext);
                                }
                            });
                            ((ChildRecyclerItem) holder).answerImage.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View v) throws Exception {
                                    clickedQuestionRow = row;
                                    answerImage = ((ChildRecyclerItem) holder).answerImage;
                                    bill_upload_lyt = ((ChildRecyclerItem) holder).bill_upload_lyt;
                                    FileHelper.imageCaptureIntent(mContext);
                                }
                            });
                        }
                        // Each image row's bind passes a new listener to the main activity; its
                        // body works from the fragment's clicked-row fields, so whichever image
                        // row was tapped last receives the result.
                        mainActivity.setResponseListener(new ResponseListener() {
                            @Override
                            public void ResultResponse(int requestCode, int resultCode, Intent data) throws IOException {
                                // Any result other than RESULT_OK only shows a toast. A picked
                                // image and a camera capture in temp.jpg both go on to cropping.
                                if (resultCode == Activity.RESULT_OK) {
                                    // 9162: picked image, 1: camera capture, 69: crop result, 404: crop failure
                                    if (requestCode == Crop.REQUEST_PICK) {
                                        CameraHelper.beginCrop(mContext, data.getData(), 2);
                                    } else if (requestCode == 1) {
                                        File pictureFile = FileHelper.getLocalFile(mContext, "temp.jpg");
                                        if (pictureFile.exists()) {
                                            CameraHelper.beginCrop(mContext, Uri.fromFile(pictureFile), 2);
                                        } else
                                            Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                                    } else if (requestCode == UCrop.REQUEST_CROP) {
                                        // A successful crop is saved under a name built from pc_
                                        // and the current time in milliseconds, shown in the
                                        // tapped row, and stored with that name as both
                                        // answer_text and local_path.
                                        Bitmap bitmap = CameraHelper.handleCrop(data, 360);
                                        if (bitmap != null) {
                                            String fileName = "pc_" + new Date().getTime() + ".jpg";
                                            FileHelper.StoreImage(mContext, bitmap, fileName);
                                            localFilePath[0] = fileName;

                                            answerImage.setImageBitmap(bitmap);

                                            answerImage.setVisibility(View.VISIBLE);
                                            bill_upload_lyt.setVisibility(View.GONE);

                                            // Passing the file name as answer_text makes the row
                                            // non-empty for createAnswerRow, and passing it as
                                            // local_path lets a later bind load the image from the
                                            // salesdiary folder.
                                            createAnswerRow(clickedQuestionRow.getInt("id"), 0, localFilePath[0], "", localFilePath[0], clickedQuestionRow);
                                        } else
                                            Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                                    } else if (requestCode == 404)
                                        Toast.makeText(mContext, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                                } else
                                    Toast.makeText(mContext, "Invalid Response received . . . ", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        ((ChildRecyclerItem) holder).answer_txt_lyt.setVisibility(View.GONE);
                        ((ChildRecyclerItem) holder).bill_upload_lyt.setVisibility(View.GONE);
                        ((ChildRecyclerItem) holder).remarksLyt.setVisibility(View.GONE);
                        ((ChildRecyclerItem) holder).config_error_lyt.setVisibility(View.VISIBLE);
                    }
                } else {

                    // Selection rows show their active answers as one string, answer_text with
                    // -remarks when remarks is non-empty, joined by commas, such as Red-2,Blue.
                    if (selectedAnsRows.size() > 0) {
                        String answer_edtString = "";
                        for (int i = 0; i < selectedAnsRows.size(); i++) {
                            if (i == 0) {
                                if (selectedAnsRows.get(i).hasField("remarks") && !selectedAnsRows.get(i).getString("remarks").equalsIgnoreCase("")) {
                                    answer_edtString = selectedAnsRows.get(i).getString("answer_text") + "-" + selectedAnsRows.get(i).getString("remarks");
                                } else {
                                    answer_edtString = selectedAnsRows.get(i).getString("answer_text");
                                }

                            } else {
                                if (selectedAnsRows.get(i).hasField("remarks") && !selectedAnsRows.get(i).getString("remarks").equalsIgnoreCase("")) {
                                    answer_edtString = answer_edtString + "," + selectedAnsRows.get(i).getString("answer_text") + "-" + selectedAnsRows.get(i).getString("remarks");
                                } else {
                                    answer_edtString = answer_edtString + "," + selectedAnsRows.get(i).getString("answer_text");
                                }
                            }

                        }
                        ((ChildRecyclerItem) holder).answer_edt.setText(answer_edtString);
                    }

                    ((ChildRecyclerItem) holder).answer_txt_lyt.setVisibility(View.VISIBLE);
                    ((ChildRecyclerItem) holder).remarksLyt.setVisibility(View.GONE);
                    ((ChildRecyclerItem) holder).answer_edt.setFocusable(false);
                    ((ChildRecyclerItem) holder).answer_edt.setClickable(true);
                    // The field is non-focusable so it acts as a button; in read-only mode it is
                    // disabled, and both click handlers also check disableEdit.
                    if (disableEdit) {
                        ((ChildRecyclerItem) holder).answer_edt.setEnabled(false);
                    }
                    ((ChildRecyclerItem) holder).answer_edt.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            if (!disableEdit) {
                                Context ctx = mContext;
                                // The question is read from the layout's tag at click time and
                                // handed to showAnswersPopup along with this row's field, which
                                // confirm rewrites.
                                OEDataRow row = (OEDataRow) ((ChildRecyclerItem) holder).list_item_lyt.getTag();
                                showAnswersPopup(row, ctx, ((ChildRecyclerItem) holder).answer_edt);

                            }
                        }
                    });

                    ((ChildRecyclerItem) holder).list_item_lyt.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            if (!disableEdit) {
                                Context ctx = mContext;
                                OEDataRow row = (OEDataRow) ((ChildRecyclerItem) holder).list_item_lyt.getTag();
                                showAnswersPopup(row, ctx, ((ChildRecyclerItem) holder).answer_edt);

                            }
                        }
                    });
                }
                ((ChildRecyclerItem) holder).rl.addView(rg);

                // Remarks use the same pending-edit model as text answers: the watcher records
                // lastEdittedCommentRow and lastEdittedComment, and the focus handler commits.
                if (disableEdit) {
                    ((ChildRecyclerItem) holder).remark.setEnabled(false);
                } else {
                    ((ChildRecyclerItem) holder).remark.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            try {
                                // A non-empty remark that differs from the one saved at bind time
                                // is committed with empty answer_text, so createAnswerRow keeps
                                // the stored answer text and replaces only remarks.
                                if (!((ChildRecyclerItem) holder).remark.getText().toString().equalsIgnoreCase("")) {
                                    if (!(selectedAnsRows.size() > 0 && !selectedAnsRows.get(0).getString("remarks").equalsIgnoreCase("") && selectedAnsRows.get(0).getString("remarks").equalsIgnoreCase(((ChildRecyclerItem) holder).remark.getText().toString()))) {
                                        createAnswerRow(row.getInt("id"), 0, "", ((ChildRecyclerItem) holder).remark.getText().toString(), "", row);
                                    }
                                    // The pending comment is cleared for this row whenever the
                                    // field is non-empty, whether or not a commit happened.
                                    if (lastEdittedCommentRow == row)
                                        lastEdittedCommentRow = null;

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    ((ChildRecyclerItem) holder).remark.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Empty remarks and remarks equal to the saved one are not recorded as
                            // pending.
                            if (!((ChildRecyclerItem) holder).remark.getText().toString().equalsIgnoreCase("")) {
                                if (!(selectedAnsRows.size() > 0 && !selectedAnsRows.get(0).getString("remarks").equalsIgnoreCase("") && selectedAnsRows.get(0).getString("remarks").equalsIgnoreCase(((ChildRecyclerItem) holder).remark.getText().toString()))) {
                                    lastEdittedCommentRow = row;
                                    lastEdittedComment = ((ChildRecyclerItem) holder).remark.getText().toString();
                                }
                            }
                        }
                    });
                }

            } catch (Exception e) {
                // A failure part-way through binding is printed, and the row keeps whatever setup
                // had been done up to that point.
                e.printStackTrace();
            }


        }

        /**
         * A null list reports zero items instead of failing.
         */
        @Override
        public int getItemCount() {
            if (question_list != null)
                return question_list.size();
            else
                return 0;
        }

        /**
         * Holds the views of one survey_question_list_item; rl is the rloptions container that
         * receives the radio group, and childQuestions is the nested list for the chosen option's
         * children.
         */
        private class ChildRecyclerItem extends RecyclerView.ViewHolder {

            TextView listitem_namefield;
            TextView question;
            EditText remark;
            TextView textAnswerLabel;
            TextView uploadBillText;
            LinearLayout remarksLyt;
            LinearLayout answer_txt_lyt;
            EditText answer_edt;
            RelativeLayout bill_upload_lyt;
            LinearLayout config_error_lyt;
            ImageView answerImage;
            LinearLayout mandatory_lyt;
            TextView note_txv;
            TextView tvStatus;
            LinearLayout layoutStatus;
            LinearLayout section_lyt;
            TextView section_seperator_lyt;
            ImageView dateImg;
            ImageView default_map;
            LinearLayout list_item_lyt;
            TextView section_progress_no;
            LinearLayout checkBoxLyt;
            CheckBox yesCheckBox;
            CheckBox noCheckBox;
            LinearLayout answerEditTextLyt;
            RecyclerView childQuestions;
            RelativeLayout rl;

            /**
             * Looks up every view once when the holder is created so binding does not search the
             * tree again.
             */
            ChildRecyclerItem(@NonNull View itemView) {
                super(itemView);
                remark = itemView.findViewById(R.id.inspection_remarks);
                listitem_namefield = itemView.findViewById(R.id.listitem_namefield);
                question = itemView.findViewById(R.id.question);

                textAnswerLabel = itemView.findViewById(R.id.textAnswerLabel);
                uploadBillText = itemView.findViewById(R.id.uploadBillText);
                remarksLyt = itemView.findViewById(R.id.remarks_lyt);
                answer_txt_lyt = itemView.findViewById(R.id.answer_txt_lyt);
                answer_edt = itemView.findViewById(R.id.answer_edt);
                bill_upload_lyt = itemView.findViewById(R.id.bill_upload_lyt);
                config_error_lyt = itemView.findViewById(R.id.config_error_lyt);
                answerImage = itemView.findViewById(R.id.answerImage);

                mandatory_lyt = itemView.findViewById(R.id.mandatory_lyt);
                note_txv = itemView.findViewById(R.id.note_txv);
                tvStatus = itemView.findViewById(R.id.tvStatus);
                layoutStatus = itemView.findViewById(R.id.layoutStatus);
                section_lyt = itemView.findViewById(R.id.section_lyt);
                section_seperator_lyt = itemView.findViewById(R.id.section_seperator_lyt);
                dateImg = itemView.findViewById(R.id.dateImg);
                default_map = itemView.findViewById(R.id.default_map);
                list_item_lyt = itemView.findViewById(R.id.list_item_lyt);
                section_progress_no = itemView.findViewById(R.id.section_progress_no);
                checkBoxLyt = itemView.findViewById(R.id.checkBoxLyt);
                yesCheckBox = itemView.findViewById(R.id.yesCheckBox);
                noCheckBox = itemView.findViewById(R.id.noCheckBox);
                answerEditTextLyt = itemView.findViewById(R.id.answerEditTextLyt);
                childQuestions = itemView.findViewById(R.id.childQuestions);
                rl = itemView.findViewById(R.id.rloptions);
            }
        }
    }

    /**
     * Resolves a point to an address off the main thread: onPreExecute shows a dialog,
     * doInBackground performs the lookup, and onPostExecute, on the main thread again, fills the
     * fragment's address fields and the location row's text.
     */
    public class FetchLocation extends AsyncTask<String, String, String> {
        Context context;
        OEDialog pdialog = null;
        double latitude;
        double longitude;
        boolean getAddress;
        private AddressSD address;

        /**
         * The address starts null and stays null unless the background lookup returns one.
         */
        public FetchLocation(Context context, double latitude, double longitude, boolean getAddress) {
            this.context = context;
            this.latitude = latitude;
            this.longitude = longitude;
            this.getAddress = getAddress;
            this.address = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog can be cancelled by the user but is also dismissed at the end of
            // onPostExecute.
            pdialog = new OEDialog(new AppScope(context).context(), false, "Fetching Location Details from Google");
            pdialog.setCancelable(true);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // No views are touched here; the address is kept in a field for onPostExecute, and the
            // return value is success or the exception's message.
            try {
                address = LocationTracker.fetchAddressUsingGoogleMap(latitude, longitude);
                return "success";
            } catch (Exception ex) {
                address = null;
                return ex.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Copies the address parts into the fragment's fields and shows its display form in
            // edtAnswer; setting the text fires the location row's watcher, which commits the
            // answer.
            if (address != null) {
                try {
                    zipcode = address.pincode;
                    area = address.area;
                    zone = address.zone;
                    state = address.state;
                    country = address.country;
                    city = address.city;
                    String addr = address.getDisplayAddress();
                    edtAnswer.setText(addr);
                    edtAnswer.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    edtAnswer.setText("Location Unavailable");
                    edtAnswer.setVisibility(View.VISIBLE);
                }
            } else {
                // With no address, the message location_internet_failed, ignoring case, leaves the
                // field blank; any other failure shows Location Unavailable. The field is made
                // visible in every case.
                if (!"location_internet_failed".equalsIgnoreCase(result)) {
                    edtAnswer.setText("Location Unavailable");
                    edtAnswer.setVisibility(View.VISIBLE);
                } else {
                    edtAnswer.setText("");
                    edtAnswer.setVisibility(View.VISIBLE);
                }
            }
            // Latitude and longitude both exactly 0 also bring up an alert asking the user to move
            // the marker, in addition to the text set above.
            if (latitude == 0 && longitude == 0) {
                ShowAlertDialog(context, "Invalid Location", "Failed to fetch address. Try moving the marker around!");
            }
            // The dialog is dismissed only after the results have been applied.
            pdialog.dismiss();
            super.onPostExecute(result);
        }
    }

}
