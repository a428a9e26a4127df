/*
 * Lists the active questions of one questionnaire in sequence order and shows the saved answer
 * under each, then lets the user answer them one at a time in a popup. onCreateView reads the
 * fragment arguments to load the questionnaire's questions into mRecordsList and to find an
 * existing result record, which it keeps in resultRow. Row rendering, the popup and the confirm
 * handler all read from that same resultRow. Confirm creates the result, and a beat activity for a
 * partner, the first time an answer is saved; it then creates, updates or marks as removed the
 * partner answer rows and opens the next question. Skip, cancel and dismiss reload the list
 * through raiseSyncFinish, and back press runs a profiling sync before navigating away.
 */
package com.renroza.salesdiary.profiling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.OnBackButtonPressedListener;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

/**
 * The inherited mRecordsList holds the question rows. The position field indexes into that list,
 * so the popup's numbering, its "Complete" label and its next-question step all depend on the list
 * keeping the sequence order it is loaded with.
 */
public class AssessmentQuestionsList extends BaseListFragment {
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new QuestionDB(context);
    }
    /**
     * Rebuilt each time a selection or prepopulate popup opens. The add-more and confirm handlers
     * of that same popup read its current rows through getAnswers().
     */
    AnswerSelectionPopupAdapter answerSelectionPopupAdapter;
    AnswerDB ansdb;
    /**
     * Answer rows fetched for the row currently being rendered. CreateListItemView reassigns it
     * only when resultRow has at least one record.
     */
    List<OEDataRow> answers;
    /**
     * Result records for this answering session; only the first element is ever read. onCreateView
     * sets it, and the confirm handler replaces it with the newly created result when none
     * existed.
     */
    public List<OEDataRow> resultRow;
    /**
     * A new radio group is created for every popup and always added to rloptions. It only gets
     * buttons for single choice questions, and confirm reads the checked button from it.
     */
    RadioGroup rg = null;
    private View mView  ;
    private OEUser userData;
    OEDataRow questionnaireRow;
    /**
     * Index in mRecordsList of the question shown in the popup. It is set on tap and incremented
     * by skip and confirm until it reaches the last index.
     */
    int position = 0 ;
    Bundle bundle;
    /**
     * Zero means no retailer. Confirm checks retailer_id > 0 before distributor_id > 0 to choose
     * which partner and beat activity the new result gets.
     */
    int retailer_id = 0 ;
    int beat_schedule_id;
    int distributor_id = 0 ;
    /**
     * File name of the image answer, relative to the app's "salesdiary" external files directory.
     * It is null until a saved image or a finished crop sets it, and the image branch of confirm
     * refuses to save while it is null.
     */
    private String local_file_path;
    /**
     * Static, so it keeps the last single choice option picked in any popup of this class.
     */
    public static OEDataRow selectedanswer;
    int beatPlan_id;
    int beatActivityId;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            bundle = this.getArguments();
            ansdb = new AnswerDB(getActivity());
            userData = OEUser.current(getActivity());

            // The period clause is appended to the result lookups below. For period "weekly" it
            // becomes " and strftime('%Y-%m-%d',completion_date) >= '<OEDate.getDayBefore(7)>'".
            // For "daily" it compares equal to OEDate.getDay(). If the period is missing or has
            // any other value, it stays empty and a result from any date matches.
            String addPeriodFilter = "";
            if(bundle != null && bundle.containsKey("questionnaire_id")){
                questionnaireRow = new QuestionnaireDB(getActivity()).select(bundle.getInt("questionnaire_id"));
                if(questionnaireRow.hasField("period")){
                    if(questionnaireRow.getString("period").equalsIgnoreCase("daily")){
                        addPeriodFilter = " and strftime('%Y-%m-%d',completion_date) = '"+OEDate.getDay()+"'";
                    }
                    else if(questionnaireRow.getString("period").equalsIgnoreCase("weekly")){
                        addPeriodFilter = " and strftime('%Y-%m-%d',completion_date) >= '"+OEDate.getDayBefore(7)+"'";
                    }
                    else if(questionnaireRow.getString("period").equalsIgnoreCase("monthly")){
                        addPeriodFilter = " and strftime('%Y-%m-%d',completion_date) >= '"+OEDate.getDayBefore(30)+"'";
                    }
                    else if(questionnaireRow.getString("period").equalsIgnoreCase("yearly")){
                        addPeriodFilter = " and strftime('%Y-%m-%d',completion_date) >= '"+OEDate.getDayBefore(365)+"'";
                    }
                }
                // Questions must be active and linked to the questionnaire through
                // profile_questionnaire_quest_rel. They are ordered by sequence, and that order is
                // what position and the "N." prefix follow.
                mRecordsList  = db(mContext).selectRaw(" active = 'true' and id in ( select question from profile_questionnaire_quest_rel where questionnaire = "+questionnaireRow.getInt("id")+") ",
                        " Order by sequence ");
            }
            // An explicit result_mid wins. The questionnaire is taken from that result, replacing
            // the one loaded from questionnaire_id. Because the partner branches below are
            // else-ifs, retailer_id and distributor_id stay 0 in this case.
            if(bundle != null && bundle.containsKey("result_mid") && bundle.getString("result_mid") != null && !Objects.requireNonNull(bundle.getString("result_mid")).equalsIgnoreCase("")) {
                resultRow = new ResultDB(getActivity()).selectRaw("mid = '"+bundle.getString("result_mid")+"'");
                if(resultRow.size() > 0){
                    questionnaireRow = new QuestionnaireDB(getActivity()).select(resultRow.get(0).getM2ORecord("questionnaire_id").getID());
                    mRecordsList  = db(mContext).selectRaw(" active = 'true' and id in ( select question from profile_questionnaire_quest_rel " +
                            "where questionnaire = "+questionnaireRow.getInt("id")+") ", " Order by sequence ");
                }
            }
            else if(bundle != null && (Objects.requireNonNull(bundle.getString("type")).equalsIgnoreCase("retailer") || Objects.requireNonNull(bundle.getString("type")).equalsIgnoreCase("retailer audit"))){
                // Plan and schedule ids default to 0 when absent and are passed as they are to
                // CreateBeatActivity on the first confirm.
                if(bundle.containsKey("beat_plan_id"))
                    beatPlan_id = bundle.getInt("beat_plan_id");
                if(bundle.containsKey("beat_schedule_id"))
                    beat_schedule_id = bundle.getInt("beat_schedule_id");
                retailer_id = bundle.getInt("retailer_id");
                // Finds this retailer's result for the questionnaire inside the period window.
                // When one exists, new answers are added to it instead of starting a new result.
                resultRow = new ResultDB(getActivity()).select("partner_id = ? and questionnaire_id = ? "+addPeriodFilter,
                        new String[]{retailer_id+"" , bundle.getInt("questionnaire_id")+""});
            }else if(bundle != null && (Objects.requireNonNull(bundle.getString("type")).equalsIgnoreCase("distributor") || Objects.requireNonNull(bundle.getString("type")).equalsIgnoreCase("distributor audit"))) {
                distributor_id = bundle.getInt("distributor_id");
                resultRow = new ResultDB(getActivity()).select("partner_id = ? and questionnaire_id = ?" + addPeriodFilter,
                        new String[]{distributor_id + "", bundle.getInt("questionnaire_id") + ""});
            }else if(bundle != null && bundle.containsKey("type") && Objects.requireNonNull(bundle.getString("type")).equalsIgnoreCase("survey")){
                // A survey with a survey_mid and a positive retailer_id reopens that exact result.
                // Without a survey_mid, only retailer_id is set and resultRow stays null, so the
                // first confirm creates a new result.
                if(bundle != null && bundle.containsKey("survey_mid") && bundle.getString("survey_mid") != null && !Objects.requireNonNull(bundle.getString("survey_mid")).equalsIgnoreCase("")){
                    if(bundle != null && bundle.containsKey("retailer_id") && bundle.getInt("retailer_id")  > 0 ){
                        retailer_id = bundle.getInt("retailer_id") ;
                        resultRow = new ResultDB(getActivity()).selectRaw("mid = '"+bundle.getString("survey_mid")+"'");
                    }

                }else{
                    if(bundle != null && bundle.containsKey("retailer_id") && bundle.getInt("retailer_id")  > 0 ){
                        retailer_id = bundle.getInt("retailer_id") ;
                    }

                }
            }else{
                // Neither a retailer nor a distributor: the result belongs to the current user's
                // own partner and must also match the user id.
                resultRow = new ResultDB(getActivity()).select("partner_id = ? and user_id = ? and questionnaire_id = ?"+addPeriodFilter,
                        new String[]{OEUser.current(getActivity()).getPartnerId()+"" , userData.getUserId()+"" , bundle.getInt("questionnaire_id")+""});
            }
            // The back handler clears the search click listener and itself before navigating, so a
            // later back press is not routed to this fragment after it is gone.
            scope.main().setOnBackPressed(new OnBackButtonPressedListener() {
                @Override
                public boolean onBackPressed() {
                    // Pushes the saved answers through ProfilingService.PerformSyncData with a
                    // progress message, before the fragment is left.
                    PerformBackGroundTask(getActivity(), "Syncing Answers . . .", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            ProfilingService.PerformSyncData(getActivity(),false);
                            return null;
                        }
                    });
                    scope.main().searchView.setOnSearchClickListener(null);
                    scope.main().setOnBackPressed(null);
                    // Opened from the survey list, back returns straight to a new
                    // SurveySummaryList. Otherwise it pops the back stack if there is an entry, or
                    // shows the home fragment.
                    if(bundle.containsKey("called_from_survey_list")){
                        scope.main().startMainFragment(new SurveySummaryList(), false );
                    }else{
                        if (scope.main().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            scope.main().setOnBackPressed(null);
                            scope.main().getSupportFragmentManager().popBackStack();
                        } else {
                            scope.main().startHomeFragment();
                        }
                    }

                    return true;
                }
            });
        }
        catch (Exception e) {
            aLog.error(e);
            e.printStackTrace();
        }
        // The base list view is built only after mRecordsList and resultRow are set, because the
        // rows rendered from it read both.
        mView = super.onCreateView(inflater, container, savedInstanceState);
        setAdditionalMenuButton();
        setHasOptionsMenu(true);
        return mView ;
    }

    private void setAdditionalMenuButton() {

        initMenuFragment();
        AddMenuButton("Sync" , R.drawable.ic_cached_white, new SingleClickListener() {

            @Override
            public void onClicked(View v) {

                try {
                    PerformAsyncTask(getActivity(), "Syncing Questionnaire . . .", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            ProfilingService.PerformSyncData(getActivity(),false);
                            return null;
                        }
                    });
                    closeMenuFragment();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });



    }

    @Override
    public LinearLayout CreateListItemView(Context context, OEDataRow record, View convertView) throws Exception {

        LinearLayout view = super.CreateListItemView(context, record, convertView);

        // For the third question in mRecordsList, getPosition returns 2, so the row reads
        // "3.<name>".
        RenderNameField(view, (getPosition(record) + 1) + "." + record.getString("name"));
        RenderDetailsField(view, "Answer");

        PartnerAnswerDB partnerAnswerDB = new PartnerAnswerDB(getActivity());
        // Resolves the result's local id from its mid, then loads this question's answer rows for
        // that result. Rows whose remarks are 'removed' are left out, because confirm marks
        // deselected choices that way.
        if(resultRow != null && resultRow.size() > 0 )
            answers = partnerAnswerDB.select("result_id = ? and question_id= ? and remarks != 'removed'", new String[]{new ResultDB(context).select(resultRow.get(0).getString("mid")).getInt("id")+"",String.valueOf(record.getInt("id"))});

        ImageView imageView = view.findViewById(R.id.answer_circularimage);
        imageView.setVisibility(View.GONE);

        // With no saved answer, the row shows a red "Not Answered" and none of the type branches
        // run.
        if(answers == null || answers.size() == 0){
            TextView notAnsweredText = RenderDescriptionField(view, "Not Answered");
            notAnsweredText.setTextColor(getResources().getColor(R.color.sd_red_light));
        }else if(record.getString("type").equalsIgnoreCase("selection") || record.getString("type").equalsIgnoreCase("prepopulate")){
            // Joins every chosen answer name with commas and adds "-remarks" when a row has
            // remarks. For example, A with remarks "5" plus B without remarks gives "A-5,B".
            String answers = "";
            for(int i=0 ; i< this.answers.size();i++){
                if(i==0) {
                    if (this.answers.get(i).hasField("remarks") && !this.answers.get(i).getString("remarks").equalsIgnoreCase("")) {
                        answers = this.answers.get(i).getM2ORecord("answer_id").browse().getString("name") + "-"+this.answers.get(i).getString("remarks") ;
                    }else
                        answers = this.answers.get(i).getM2ORecord("answer_id").browse().getString("name");
                }
                else {
                    if (this.answers.get(i).hasField("remarks") && !this.answers.get(i).getString("remarks").equalsIgnoreCase("")) {
                        answers += "," + this.answers.get(i).getM2ORecord("answer_id").browse().getString("name") + "-"+this.answers.get(i).getString("remarks") ;
                    }else
                        answers += "," + this.answers.get(i).getM2ORecord("answer_id").browse().getString("name");
                }
            }
            TextView answersText = RenderDescriptionField(view,answers);
            answersText.setTextColor(getResources().getColor(R.color.sd_green_light));
        }
        else if (record.getString("type").equalsIgnoreCase("single choice")) {
            AnswerDB answerDB = new AnswerDB(getActivity());

            // Only the first answer row is shown. Its name is re-read from AnswerDB using the
            // stored answer_id.
            TextView viewById = RenderDescriptionField(view, String.valueOf(answerDB.select(this.answers.get(0).getM2ORecord("answer_id").getID()).get("name")));
            viewById.setTextColor(getResources().getColor(R.color.sd_green_light));
        }

        else if (record.getString("type").equalsIgnoreCase("text")) {

            TextView viewById = null;
            // Shows answer_text, followed by " - remarks" when remarks are set.
            if(answers.get(0).hasField("remarks") && !answers.get(0).getString("remarks").equalsIgnoreCase("")) {
                viewById = RenderDescriptionField(view, answers.get(0).getString("answer_text") + " - " + answers.get(0).getString("remarks"));
            }else
                viewById = RenderDescriptionField(view, String.valueOf(answers.get(0).getString("answer_text")));

            viewById.setTextColor(getResources().getColor(R.color.sd_green_light));

        }
        else if (record.getString("type").equalsIgnoreCase("image")) {
            // The image view, hidden above for every row, is made visible only for image answers.
            // A hidden "Answered" field is added when there are no remarks.
            PartnerAnswerDB.DisplayImage(context, imageView, answers.get(0));
            imageView.setVisibility(View.VISIBLE);
            if(answers.get(0).hasField("remarks") && !answers.get(0).getString("remarks").equalsIgnoreCase("")) {
                TextView viewById = RenderDescriptionField(view, answers.get(0).getString("remarks"));
                viewById.setTextColor(getResources().getColor(R.color.sd_green_light));
                viewById.setVisibility(View.VISIBLE);
            }
            else{
                TextView viewById = RenderDescriptionField(view, "Answered");
                viewById.setVisibility(View.GONE);
            }
        }


        // Turns off the base row's context and main images, leaving the answer image as the only
        // picture.
        ShowContextImages(false, view);
        ShowMainImage(false,view);

        return view;
    }

    private int getPosition(OEDataRow record) {
        // Scans the whole list and compares ids, so the last matching index wins. A record that is
        // not in the list returns 0 and is numbered 1.
        int result = 0 ;
        for(int i=0;i<mRecordsList.size();i++){
            if(mRecordsList.get(i).getInt("id").equals(record.getInt("id"))){
                result=i;
            }
        }
        return result;
    }

    @Override
    public Boolean isMainModule() {
        return false;
    }
    @Override
    protected String setFragmentTitle() {
        return "Questions";

    }

    @Override
    public void OnChildItemClickedEvent(OEDataRow record) {

        // Starts the popup chain at the tapped question, so skip and confirm continue from there
        // rather than from the top.
        position = getPosition(record);
        showAnswersPopup(record,getActivity());
    }


    /**
     * Shows one question in a dimmed, centered popup and configures the editor for its type: a
     * selection list, radio buttons, a text field or an image picker, each prefilled from saved
     * answers. Skip and confirm dismiss this popup and call this method again with the next
     * question, so the user moves through the rest of the list one popup at a time.
     */
    private void showAnswersPopup(OEDataRow record,Context ctx) {
        String answer = "";

        try{

            // Cleared for every question, so an image picked for an earlier question can never be
            // saved under this one.
            local_file_path = null;
            LayoutInflater layoutInflater = (LayoutInflater)ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.remarks_popup, null);

            final Button confirmButton = (Button) popupView.findViewById(R.id.sale_inspection_confirm);
            final Button cancelButton = (Button) popupView.findViewById(R.id.sale_inspection_cancel);
            final Button skipButton = (Button) popupView.findViewById(R.id.sale_inspection_skip);
            final EditText remarksEdit = (EditText) popupView.findViewById(R.id.inspection_remarks);
            final TextView question = popupView.findViewById(R.id.sale_inspection_question);
            final TextView answerText = popupView.findViewById(R.id.textAnswerLabel);
            final TextView uploadAnswer = popupView.findViewById(R.id.uploadBillText);
            final LinearLayout answerTextLayout = popupView.findViewById(R.id.answer_txt_lyt);
            final LinearLayout addPhotoBtnLayout ;



            // The popup spans the full width and wraps its content height.
            final PopupWindow popupWindow = new PopupWindow(popupView,  LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            final EditText answerEdit = (EditText)popupView.findViewById(R.id.answer_edt);
            final RelativeLayout billUploadLayout = (RelativeLayout) popupView.findViewById(R.id.bill_upload_lyt);


            addPhotoBtnLayout = popupView.findViewById(R.id.addPhotoButton);
            final LinearLayout selectionAnswerLayout = (LinearLayout) popupView.findViewById(R.id.selection_answer_lyt);
            final ImageView answerImage = popupView.findViewById(R.id.answerImage);
            LinearLayout configError = popupView.findViewById(R.id.config_error_lyt);

            final LinearLayout remarks_lyt = popupView.findViewById(R.id.remarks_lyt);
            final TextView addMoreText = popupView.findViewById(R.id.add_more_txv);

            configError.setVisibility(View.GONE);
            answerTextLayout.setVisibility(View.GONE);
            billUploadLayout.setVisibility(View.GONE);

            RelativeLayout rloptions = (RelativeLayout)popupView.findViewById(R.id.rloptions);

            RelativeLayout.LayoutParams rparams =
                    new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rparams.addRule(RelativeLayout.BELOW, R.id.rloptions);

             rg = new RadioGroup(getActivity());

            rg.setLayoutParams(rparams);

            // The shared remarks box follows allow_remarks. The selection branch hides it again,
            // because selection remarks are entered per answer as answer_value.
            if(record.hasField("allow_remarks") && record.getBoolean("allow_remarks")) {
                remarks_lyt.setVisibility(View.VISIBLE);
            }else {
                remarks_lyt.setVisibility(View.GONE);
            }

            // On the last question, confirm becomes "Complete" and skip is hidden, since there is
            // no next question to move to.
            if(mRecordsList.size()-1 == position){
                confirmButton.setText("Complete");
                skipButton.setVisibility(View.GONE);
            }
            // The configured options for this question. For single choice, the radio buttons are
            // added in this list's order, and confirm maps the checked button's index back into
            // it.
            List<OEDataRow>  questionAnswers = ansdb.select("question_id = ?",new String[]{record.getString("id")});

            question.setText((position+1) + "." + record.getString("name"));
            List<OEDataRow> answerRows = new ArrayList<>();
            if(resultRow != null && resultRow.size() > 0 ){
                try {
                     // Saved answers for this question in the current result, excluding removed
                     // ones. If the lookup fails, the list stays empty and the popup opens as
                     // unanswered.
                     answerRows = new PartnerAnswerDB(getActivity()).select("result_id = ? and question_id= ? and remarks != 'removed'",
                            new String[]{new ResultDB(ctx).select(resultRow.get(0).getString("mid")).getInt("id")+"",String.valueOf(record.getInt("id"))});
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Prefills remarks from the first saved answer, for any type that shows the remarks
            // box.
            if(answerRows.size() > 0 && !answerRows.get(0).getString("remarks").equalsIgnoreCase("")){
                remarksEdit.setText(answerRows.get(0).getString("remarks"));
            }

            if(record.getString("type").equalsIgnoreCase("selection") || record.getString("type").equalsIgnoreCase("prepopulate")) {

                selectionAnswerLayout.setVisibility(View.VISIBLE);
                remarks_lyt.setVisibility(View.GONE);
                List<OEDataRow> selectionAnswers;
                // Prepopulate lists every configured option, ordered by id descending, with
                // position set to the loop index. For example, options 7 and 5 and a saved answer
                // for 5 with remarks "12" give {answer_id 7, position 0} and {answer_id 5,
                // answer_value "12", position 1}.
                if(record.getString("type").equalsIgnoreCase("prepopulate")){
                    if(answerRows.size() == 0) {
                        selectionAnswers = new ArrayList<>();
                        List<OEDataRow> allAnswers = new AnswerDB(mContext).selectRaw("question_id = " + record.getInt("id"), " Order by id desc");
                        for (int i = 0; i < allAnswers.size(); i++) {

                            OEDataRow temp = new OEDataRow();
                            temp.put("answer_id", allAnswers.get(i).getInt("id"));
                            temp.put("position", i);
                            selectionAnswers.add(temp);

                        }
                    }
                    else{
                        selectionAnswers = new ArrayList<>();
                        List<OEDataRow> allAnswers = new AnswerDB(mContext).selectRaw("question_id = " + record.getInt("id"), " Order by id desc");
                        for (int i = 0; i < allAnswers.size(); i++) {

                            OEDataRow temp = new OEDataRow();
                            for(int j=0;j<answerRows.size();j++){
                                if(allAnswers.get(i).hasField("id") && answerRows.get(j).hasField("answer_id") && allAnswers.get(i).getInt("id").equals(answerRows.get(j).getM2ORecord("answer_id").getID()) ){
                                    temp.put("answer_value", answerRows.get(j).getString("remarks"));
                                    temp.put("answer_id", answerRows.get(j).getM2ORecord("answer_id").getID());
                                }
                            }
                            // Options with no saved answer still get their own id, so each
                            // prepopulated row stays bound to an option.
                            if(!temp.hasField("answer_id") || temp.getInt("answer_id") <= 0 )
                                temp.put("answer_id", allAnswers.get(i).getInt("id"));
                            temp.put("position", i);
                            selectionAnswers.add(temp);
                        }
                    }
                }
                else if(answerRows.size() == 0 ){
                    // A plain selection with nothing saved starts with one blank row for the user
                    // to fill in.
                    selectionAnswers = new ArrayList<>();
                    OEDataRow temp = new OEDataRow();
                    selectionAnswers.add(temp);

                }else{
                    // A plain selection with saved answers shows exactly the saved rows, each with
                    // its remarks as answer_value.
                    selectionAnswers = new ArrayList<>();
                    for(int i=0;i<answerRows.size();i++){

                        OEDataRow temp = new OEDataRow();
                        temp.put("answer_value",answerRows.get(i).getString("remarks"));
                        temp.put("answer_id",answerRows.get(i).getM2ORecord("answer_id").getID());
                        temp.put("position",i);
                        selectionAnswers.add(temp);
                    }
                }
                RecyclerView add_ans_recycler = popupView.findViewById(R.id.rvAnswers);
                answerSelectionPopupAdapter = new AnswerSelectionPopupAdapter(selectionAnswers,mContext,record.getInt("id"));
                add_ans_recycler.setAdapter(answerSelectionPopupAdapter);
                add_ans_recycler.setLayoutManager(new LinearLayoutManager(mContext));

                // "Add more" appears only for multianswer selection questions. Prepopulate already
                // lists every option.
                if(!record.getString("type").equalsIgnoreCase("prepopulate") && record.hasField("multianswer") && record.getBoolean("multianswer") )
                    addMoreText.setVisibility(View.VISIBLE);
                else
                    addMoreText.setVisibility(View.GONE);
                addMoreText.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) {
                        // A new blank row is refused while any existing row lacks an answer or a
                        // required value, so at most one unfinished row exists at a time.
                        List<OEDataRow> selectionAnswers =  answerSelectionPopupAdapter.getAnswers();
                        if(checkEmpty(selectionAnswers,record)){
                            Toast.makeText(ctx, "Answer value cannot be empty", Toast.LENGTH_SHORT).show();
                        }else{
                            selectionAnswers.add(selectionAnswers.size(),new OEDataRow());
                            answerSelectionPopupAdapter.setData(selectionAnswers);
                        }
                    }
                });




            }
            else if(record.getString("type").equalsIgnoreCase("single choice")) {

                answerTextLayout.setVisibility(View.GONE);
                billUploadLayout.setVisibility(View.GONE);
                selectionAnswerLayout.setVisibility(View.GONE);

                // One radio button per option, in questionAnswers order, which keeps child index i
                // matched to option i.
                for (int i = 0; i < questionAnswers.size(); i++) {
                    RadioButton rb = new RadioButton(getActivity());
                    rb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    rb.setText(questionAnswers.get(i).getString("name"));
                    rb.setTextColor(Color.parseColor("#657985"));
                    rb.setTextSize(16);
                    rb.setPadding(0, 0, 0, 0);
                    rg.addView(rb);
                }

                if(answerRows.size() > 0){
                    // The saved answer_id value is compared with each option's id as a string to
                    // find the button to check. With no saved answer, nothing is checked.
                    answer = answerRows.get(0).getM2ORecord("answer_id").getValue();
                }
                else{
                    answer = "";
                }
                if (!answer.equals("")) {
                    if(answerRows.size() > 0 && !answerRows.get(0).getString("remarks").equalsIgnoreCase("")){
                        remarksEdit.setText(answerRows.get(0).getString("remarks"));
                    }

                    for (int i = 0; i < rg.getChildCount(); i++) {

                        if (answer.equals(questionAnswers.get(i).getString("id"))) {
                            RadioButton btn = (RadioButton) rg.getChildAt(i);
                            btn.setChecked(true);
                        }
                    }
                }
            } else if(record.getString("type").equalsIgnoreCase("text")) {

                // The label comes from comment_label when it is set, otherwise it reads "Answer".
                // The saved answer_text is prefilled.
                if (record.hasField("comment_label") && !record.getString("comment_label").equalsIgnoreCase("")) {
                    answerText.setText(record.getString("comment_label"));
                } else
                    answerText.setText("Answer");

                answerTextLayout.setVisibility(View.VISIBLE);
                billUploadLayout.setVisibility(View.GONE);
                selectionAnswerLayout.setVisibility(View.GONE);
                if(answerRows.size() > 0 && !answerRows.get(0).getString("answer_text").equalsIgnoreCase(""))
                    answerEdit.setText(answerRows.get(0).getString("answer_text"));

            } else if(record.getString("type").equalsIgnoreCase("image")) {

                if(record.hasField("comment_label") && !record.getString("comment_label").equalsIgnoreCase(""))
                    uploadAnswer.setText(record.getString("comment_label"));
                else
                    uploadAnswer.setText("Upload Answer");
                answerTextLayout.setVisibility(View.GONE);
                billUploadLayout.setVisibility(View.VISIBLE);
                selectionAnswerLayout.setVisibility(View.GONE);
                MainActivity mainActivity = new AppScope(mContext).main();
                // Reloads a saved image from the "salesdiary" external files directory. It also
                // keeps that name in local_file_path, so confirming without a new photo saves the
                // same image again.
                if(answerRows.size() > 0 && answerRows.get(0).hasField("local_path")){
                        answerImage.setVisibility(View.VISIBLE);
                        local_file_path = answerRows.get(0).getString("local_path");
                        File imgFile = new  File(mContext.getExternalFilesDir("salesdiary")+"/"+answerRows.get(0).getString("local_path"));
                        Uri uri = Uri.parse(imgFile.toString());
                        answerImage.setImageURI(uri);

                }else{
                    answerImage.setVisibility(View.GONE);

                }
                SingleClickListener listener =new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        // The camera writes its full-size photo to temp.jpg through the app's
                        // FileProvider authority. The result arrives with request code 1, which
                        // the response listener below turns into a crop.
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile( mContext, "com.renroza.salesdiary.provider", f));

                        ((MainActivity) mContext).startActivityForResult(cameraIntent, 1);
                    }
                };
                addPhotoBtnLayout.setOnClickListener(listener);
                // Tapping an image that is already shown starts the same capture, so the photo can
                // be retaken.
                answerImage.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) throws Exception {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile( mContext, "com.renroza.salesdiary.provider", f));

                        ((MainActivity) mContext).startActivityForResult(cameraIntent, 1);
                    }
                });
                // Handles the capture chain: a camera shot or gallery pick is sent to cropping,
                // and the crop result is saved as this question's image. A response that is not
                // RESULT_OK only shows a toast.
                mainActivity.setResponseListener(new ResponseListener() {
                    @Override
                    public void ResultResponse(int requestCode, int resultCode, Intent intent) throws IOException {

                        if (resultCode == Activity.RESULT_OK) {

                            // 9162: image picked from gallery
                            if (requestCode == Crop.REQUEST_PICK) {
                                Uri contentUri = intent.getData();
                                CameraHelper.beginCrop(mContext, contentUri, 2);

                            } else if (requestCode == 1) {

                                // Reads temp.jpg, the same file the capture intent targeted, and
                                // toasts if the camera left nothing there.
                                File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
                                if (f.exists()) {
                                    CameraHelper.beginCrop(mContext, Uri.fromFile(f), 2);

                                } else
                                    Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();


                            // 69: crop finished
                            } else if (requestCode == UCrop.REQUEST_CROP) {
                                // The cropped bitmap is written to the app's "salesdiary"
                                // directory as pc_yyyy_MM_dd__HH__mm__ss.jpg. Only that name is
                                // kept in local_file_path, which is what confirm saves.
                                Bitmap bmResult = CameraHelper.handleCrop(intent, 360);
                                if (bmResult != null) {

                                    Uri tempUri = FileHelper.getImageUri(mContext, bmResult);
                                    byte[] byteArray = Base64Helper.readBytes(tempUri, mContext.getContentResolver());
                                    String current_pc = "pc_" + new SimpleDateFormat("yyyy_MM_dd__HH__mm__ss").format(new Date()) + ".jpg";
                                    File f1 = new File(mContext.getExternalFilesDir("salesdiary") + "/" + current_pc);
                                    // The stream is closed in finally even when the write fails.
                                    // The IOException then leaves ResultResponse, and
                                    // local_file_path keeps its old value.
                                    f1.createNewFile();
                                    FileOutputStream fo = new FileOutputStream(f1);
                                    try {
                                        fo.write(byteArray);
                                    } finally {
                                        fo.close();
                                    }

                                    // Set only after the file is written, so confirm never points
                                    // at a file that was not saved.
                                    local_file_path = current_pc;

                                    answerImage.setImageBitmap(bmResult);
                                    answerImage.setVisibility(View.VISIBLE);
                                    // The add photo button is hidden once an image exists. Tapping
                                    // the image still retakes it.
                                    addPhotoBtnLayout.setVisibility(View.GONE);
                                } else
                                    Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();

                            // 404: crop failed
                            } else if (requestCode == 404) {
                                Toast.makeText(mContext, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                            }
                        } else
                            Toast.makeText(mContext, "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
                    }
                });

            }
            else{
                // An unknown type shows the config error and hides every editor. Confirm then
                // falls through to "Kindly Enter the Answer".
                answerTextLayout.setVisibility(View.GONE);
                billUploadLayout.setVisibility(View.GONE);
                remarks_lyt.setVisibility(View.GONE);
                selectionAnswerLayout.setVisibility(View.GONE);
                configError.setVisibility(View.VISIBLE);

            }
            rloptions.addView(rg);

            // Skip saves nothing. It moves to the next question, or on the last one reloads the
            // list.
            skipButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                    if(mRecordsList.size()-1 > position){
                        position +=1;
                        showAnswersPopup(mRecordsList.get(position),ctx);
                    }
                    else{
                        raiseSyncFinish(getActivity(), null);
                    }
                }
            });
            // Final copies for use inside the confirm handler's anonymous class.
            final List<OEDataRow>  finalQuestionAnswers = questionAnswers;
            final EditText answer_edt = answerEdit;
            final EditText remark = remarksEdit;
            // Confirm validates the answer for its type, makes sure a result record exists, writes
            // the answer rows, then opens the next question. On the last question it goes back
            // instead.
            confirmButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    boolean flag = true ;
                    OEValues values = new OEValues();
                    OEValues rvalues = new OEValues();
                    int selectedId;
                    if(record.getString("type").equalsIgnoreCase("selection") || record.getString("type").equalsIgnoreCase("prepopulate")){
                        List<OEDataRow> selectionAnswers =  answerSelectionPopupAdapter.getAnswers();
                        // Every row needs an answer_id above 0, and also an answer_value when
                        // allow_remarks is set. Once that passes, any non-empty row list is
                        // accepted and an empty list fails.
                        if(checkEmpty(selectionAnswers,record)){
                            Toast.makeText(ctx, "Answer Value cannot be empty", Toast.LENGTH_SHORT).show();
                            return;
                        }else if((record.hasField("allow_remarks") && record.getBoolean("allow_remarks") && selectionAnswers.size() > 0 && !selectionAnswers.get(0).getString("answer_value").equalsIgnoreCase("")) || (selectionAnswers.size() > 0)){
                            flag = true;

                        }else
                            flag = false;
                    }else if(record.getString("type").equalsIgnoreCase("single choice")) {
                        // Gives -1 when nothing is checked, because getCheckedRadioButtonId is -1,
                        // findViewById returns null and indexOfChild(null) is -1. That fails the
                        // check below.
                        selectedId = rg.indexOfChild(rg.findViewById(rg.getCheckedRadioButtonId()));

                        if (selectedId >= 0 && finalQuestionAnswers.size() > 0) {
                            selectedanswer = finalQuestionAnswers.get(selectedId);
                            userData = OEUser.current(getActivity());
                            try {
                                if (selectedanswer != null && selectedanswer.getInt("id") > 0) {
                                    AnswerDB answerDB = new AnswerDB(mContext);
                                    // Stores the option's name as answer_text and its id as
                                    // answer_id. The remarks and the result and question ids are
                                    // added when the row is written below.
                                    values.put("answer_text", answerDB.select(selectedanswer.getInt("id").intValue()).getString("name"));
                                    values.put("answer_id", selectedanswer.get("id"));
                                    flag = true;
                                } else {
                                    flag = false;
                                    Toast.makeText(getActivity(), "Please select valid answer", Toast.LENGTH_LONG).show();
                                }

                            } catch (Exception e) {
                                aLog.error(e);
                                flag = false;
                            }
                        } else {
                            flag = false;
                        }
                    }
                    else if (record.getString("type").equalsIgnoreCase("text") && !answer_edt.getText().toString().equalsIgnoreCase("")){
                        values.put("answer_text",answer_edt.getText().toString());
                        flag = true;
                    }
                    else if (record.getString("type").equalsIgnoreCase("image") && local_file_path != null){
                        values.put("local_path",local_file_path);
                        flag = true;
                    }
                    else{
                        flag = false;
                    }


                    if (flag) {

                        // When no result exists yet, a retailer answer first creates a beat
                        // activity. It is "Consumer Survey" for a survey that has customer_name
                        // and customer_mobile, "Retailer" audit for a retailer audit
                        // questionnaire, and "Retailer Survey" otherwise. The activity and partner
                        // then go into the new result's values.
                        if(retailer_id > 0 ){
                            if(resultRow == null || resultRow.size() == 0){
                                if(bundle.containsKey("type") && (bundle.getString("type").equalsIgnoreCase("survey") && bundle.containsKey("customer_name") && bundle.containsKey("customer_mobile"))){
                                    beatActivityId = new BeatOrdersDB(getActivity()).CreateBeatActivity("Consumer Survey", retailer_id, beatPlan_id, beat_schedule_id,"profiling");
                                    rvalues.put("activity_id",beatActivityId);
                                    rvalues.put("partner_id", retailer_id);
                                    rvalues.put("customer_name", bundle.getString("customer_name"));
                                    rvalues.put("customer_mobile", bundle.getString("customer_mobile"));
                                }else{
                                    if(questionnaireRow.getString("type").equalsIgnoreCase("retailer audit"))
                                        beatActivityId = new BeatOrdersDB(getActivity()).CreateBeatActivity("Retailer",retailer_id,beatPlan_id,beat_schedule_id,"audit");
                                    else
                                        beatActivityId = new BeatOrdersDB(getActivity()).CreateBeatActivity("Retailer Survey",retailer_id,beatPlan_id,beat_schedule_id,"profiling");
                                    rvalues.put("activity_id",beatActivityId);
                                    rvalues.put("partner_id", retailer_id);
                                }

                            }
                        }else if (distributor_id > 0){
                            // The distributor beat activity is created only when no result exists.
                            // activity_id and partner_id are put in every time, but rvalues is
                            // read only in the new-result branch below.
                            if(resultRow == null || resultRow.size() == 0) {
                                if(questionnaireRow.getString("type").equalsIgnoreCase("distributor audit"))
                                   beatActivityId = new BeatOrdersDB(getActivity()).CreateBeatActivity("Distributor",distributor_id,beatPlan_id,beat_schedule_id,"audit");
                                else
                                    beatActivityId = new BeatOrdersDB(getActivity()).CreateBeatActivity("Distributor Survey",distributor_id,beatPlan_id,beat_schedule_id,"profiling");
                            }
                            rvalues.put("activity_id",beatActivityId);
                            rvalues.put("partner_id", distributor_id);
                        }
                        else if(bundle.containsKey("customer_name") && bundle.containsKey("customer_mobile")){
                            rvalues.put("customer_name", bundle.getString("customer_name"));
                            rvalues.put("customer_mobile", bundle.getString("customer_mobile"));
                        }
                        else{
                            rvalues.put("partner_id", OEUser.current(getActivity()).getPartnerId());
                        }
                        // An existing result gets today's completion_date and is marked UN_SYNCED.
                        // Otherwise a new result is created and reloaded by its id, so
                        // resultRow.get(0) carries the mid used below.
                        if (resultRow != null && resultRow.size() != 0){

                            OEValues rvalue = new OEValues();
                            rvalue.put("completion_date",OEDate.getDay());
                            ResultDB rdb = new ResultDB(ctx);
                            OEDataRow result = rdb.select(resultRow.get(0).getString("mid"));
                            new ResultDB(getActivity()).update(rvalue,result.getInt("id").intValue(), OEDatabase.SYNC_STATUS.UN_SYNCED);

                        }else{
                            rvalues.put("questionnaire_id", bundle.getInt("questionnaire_id"));
                            rvalues.put("user_id", userData.getUserId());
                            rvalues.put("completion_date",OEDate.getDay());
                            long result_id = new ResultDB(getActivity()).create(rvalues);
                            resultRow = new ResultDB(getActivity()).selectRaw("id = "+result_id);
                            // Writes the new mid into the fragment arguments. A later onCreateView
                            // with these arguments, for type survey and a positive retailer_id,
                            // then reopens this result.
                            bundle.putString("survey_mid",resultRow.get(0).getString("mid"));

                        }
                        PartnerAnswerDB partnerAnswerDB = new PartnerAnswerDB(getActivity());

                        // All existing answer rows for this question, including removed ones.
                        // Non-selection types update the first of them, or create one if there are
                        // none.
                        List<OEDataRow> questionAnswers = partnerAnswerDB.select("result_id = ? and question_id = ? ",
                                new String[]{resultRow.get(0).getInt("id") + "", record.getInt("id") + ""});

                        // Each adapter row is upserted by result, question and answer_id, and the
                        // ids it touches are collected. For example, saved rows 10 and 11, with
                        // one choice kept as 10 and a new one created as 12, give updateids
                        // "10,12", and row 11 is then marked removed.
                        if(record.getString("type").equalsIgnoreCase("selection") || record.getString("type").equalsIgnoreCase("prepopulate")){
                            String updateids = "";
                            for(OEDataRow ans : answerSelectionPopupAdapter.getAnswers()){
                                OEValues pav = new OEValues();
                                AnswerDB answerDB = new AnswerDB(mContext);
                                pav.put("answer_text", answerDB.select(ans.getInt("answer_id").intValue()).getString("name"));
                                pav.put("answer_id", ans.getInt("answer_id"));
                                pav.put("result_id", new ResultDB(ctx).select(resultRow.get(0).getString("mid")).getInt("id"));
                                pav.put("remarks",ans.getString("answer_value"));
                                pav.put("question_id",record.getInt("id"));
                                List<OEDataRow> partnerAnswers = new PartnerAnswerDB(getActivity()).select("result_id = ? and question_id = ? and answer_id = ? ",
                                        new String[]{resultRow.get(0).getInt("id") + "", record.getInt("id") + "",ans.getInt("answer_id")+""});
                                if(partnerAnswers.size() > 0){
                                    new PartnerAnswerDB(getActivity()).update(pav, partnerAnswers.get(0).getInt("id").intValue());
                                    if(updateids.equalsIgnoreCase("")){
                                        updateids = partnerAnswers.get(0).getString("id");
                                    }else
                                        updateids +=","+ partnerAnswers.get(0).getString("id");
                                }
                                else{
                                    long create = new PartnerAnswerDB(getActivity()).create(pav);
                                    if(updateids.equalsIgnoreCase(""))
                                        updateids = String.valueOf(create);
                                    else
                                        updateids +=","+create;
                                }
                            }
                            List<OEDataRow> removedAnswers = new PartnerAnswerDB(ctx).selectRaw("result_id = " + resultRow.get(0).getInt("id") + " and question_id = " + record.getInt("id") + " and id not in ("+updateids+")");
                            for(OEDataRow  remAns : removedAnswers){
                                OEValues rvalue = new OEValues();
                                rvalue.put("remarks","removed");
                                // Deselected choices are kept but marked with remarks 'removed'
                                // and UN_SYNCED. Display and popup lookups exclude them by that
                                // remark.
                                new PartnerAnswerDB(ctx).update(rvalue, remAns.getInt("id").intValue(), OEDatabase.SYNC_STATUS.UN_SYNCED);
                            }
                        }else if (questionAnswers.size() == 0) {

                            // The first answer for a non-selection question is created with the
                            // result id resolved from its mid, the remarks text and the question
                            // id.
                            values.put("result_id", new ResultDB(ctx).select(resultRow.get(0).getString("mid")).getInt("id"));
                            values.put("remarks", remark.getText().toString());
                            values.put("question_id", record.getInt("id"));
                            new PartnerAnswerDB(getActivity()).create(values);

                        }
                        else {
                            // A repeat answer updates the first existing row, replacing its
                            // remarks and answer fields.
                            values.put("remarks", remark.getText().toString());
                            new PartnerAnswerDB(getActivity()).update(values,questionAnswers.get(0).getInt("id").intValue());
                        }
                        // Clears the dimming before the popup closes. Every exit path resets alpha
                        // to 0.
                        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);

                        popupWindow.dismiss();
                        if(mRecordsList.size()-1 > position){
                            position +=1;
                            showAnswersPopup(mRecordsList.get(position),ctx);
                        }
                        else{
                            // After the last question, confirm goes through the main activity's
                            // back handling, the same route as pressing back.
                            scope.main().onBackPressed();
                        }

                    } else {
                        Toast.makeText(ctx,"Kindly Enter the Answer",Toast.LENGTH_SHORT).show();
                    }
                }
            });

            cancelButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    // Cancel closes the popup without saving and reloads the list, so rows reflect
                    // whatever was confirmed before.
                    new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                    raiseSyncFinish(getActivity(), null);
                }
            });

            popupWindow.setFocusable(true);

            // The dismiss listener covers closes that skip the buttons, such as the back key or a
            // touch outside the focusable popup. It resets the dimming and reloads the list just
            // as cancel does.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                    raiseSyncFinish(getActivity(), null);
                }
            });


            // The popup gets a background drawable and is focusable, which lets touches outside it
            // close the popup.
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            // Dims the main frame's foreground to 220 of 255 while the popup is open.
            new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);
            // Shows the popup centered over the drawer layout, shifted 50 pixels down.
            popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 50);



        }
        catch (Exception e){
            aLog.error(e);
        }
    }

    public static boolean checkDuplicates(List<OEDataRow> selectionAnswers) {

        for(int i=0;i<selectionAnswers.size();i++){
            for(int j=0;j<selectionAnswers.size();j++){
                if(i != j){
                    if(selectionAnswers.get(i).hasField("answer_id") && selectionAnswers.get(j).hasField("answer_id")){
                        if(selectionAnswers.get(i).getInt("answer_id").equals(selectionAnswers.get(j).getInt("answer_id")))
                            return  true;
                    }


                }
            }
        }
        return false;
    }

    public static boolean checkEmpty(List<OEDataRow> selectionAnswers , OEDataRow record) {

        for(int i=0;i<selectionAnswers.size();i++){
            if(!selectionAnswers.get(i).hasField("answer_id") || selectionAnswers.get(i).getInt("answer_id") <= 0)
                return  true;
            else if(record.hasField("allow_remarks") && record.getBoolean("allow_remarks") ){
                if(!selectionAnswers.get(i).hasField("answer_value") || selectionAnswers.get(i).getString("answer_value").equalsIgnoreCase(""))
                    return  true;
            }
        }
        return false;
    }


    @Override
    public void raiseSyncFinish(Context context, Intent intent) {

        try {
            mRecordsList  = db(mContext).selectRaw(" active = 'true' and id in ( select question from profile_questionnaire_quest_rel where questionnaire = "+questionnaireRow.getInt("id")+") ",
                    " Order by sequence ");
            listAdapter.setData(mRecordsList);
            listAdapter.notifyDataSetChanged()   ;
        }
        catch (Exception e) {
            e.printStackTrace();
            aLog.error(e);
        }
    }






}
