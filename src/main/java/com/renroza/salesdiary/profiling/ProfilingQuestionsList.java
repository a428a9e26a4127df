/*
 * Lists profiling questions for one retailer, and under each question shows that retailer's saved
 * answer, or a red "Not Answered". onCreateView reads the retailer and beat ids from the arguments
 * and adds a category filter in pharma mode. It then loads the retailer's answers into a static
 * list and fills in a missing questionnaire name and category on questions using SQL updates. Each
 * row's description view is kept in a static map keyed by question id. Tapping a question opens a
 * single-choice dialog of its answers; confirming saves or updates the partner answer, links it to
 * today's profiling beat activity, and detaches and reattaches the fragment to rebuild the list.
 */
package com.renroza.salesdiary.profiling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.main.MainActivity;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class ProfilingQuestionsList extends BaseListFragment {
	public static final BaseLogger aLog = BaseLogger.getLogger(ProfilingQuestionsList.class.getSimpleName());
    /**
     * Static and shared by all instances; onCreateView refills it, and CreateListItemView reads it
     * to match each question to its answer.
     */
    public static  List<OEDataRow> Retaileranswers =  new ArrayList<OEDataRow>();
    Bundle bundle;
    /**
     * These stay 0 when the arguments lack the keys, and 0 is then passed on when a beat activity
     * is created.
     */
    int retailer_id = 0,beatplanid = 0,beatscheduleid = 0;
    /**
     * Set when a dialog item is tapped and reset to null each time the dialog opens.
     */
    public static OEDataRow selectedanswer;
    /**
     * Maps a question id string to that row's description TextView. It is recreated only when
     * retailer_id is present, and CreateListItemView expects it to be non-null.
     */
    public static HashMap<String ,Object> answerstextview;


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        bundle = getArguments();
        try {
            if(bundle.containsKey("retailer_id")){
                retailer_id = bundle.getInt("retailer_id");
                if(bundle.containsKey("beat_plan_id")){
                    beatplanid = bundle.getInt("beat_plan_id");
                }
                if(bundle.containsKey("beat_schedule_id")){
                    beatscheduleid = bundle.getInt("beat_schedule_id");
                }

                if(MainActivity.isPharma) {
                    // Only whether is_doctor is present matters, not its value: present gives the
                    // doctor category, absent gives pharma.
                    if (bundle.containsKey("is_doctor")) {
                        addFilter("category", "doctor");
                    } else {
                        addFilter("category", "pharma");
                    }
                }
                // The answers are loaded before the base view is built, so every list row can be
                // matched against them.
                Retaileranswers = new PartnerAnswerDB(getActivity()).select("partner_id = ?", new String[]{retailer_id + ""});
                List<OEDataRow> rows = db(getActivity()).selectRaw("questionnaire_name is null");
                if(rows.size()> 0){
                    String ids = "";
                    for(OEDataRow row : rows){
                        // Builds a comma-joined id list. For ids 4 and 7 this gives ",4,7", and
                        // replaceFirst then removes the leading comma to give "4,7".
                        ids += "," + row.getInt("id");
                    }
                    ids = ids.replaceFirst(",","");
                    // Copies the name of the question's linked questionnaire, found through the
                    // relation table, into the question row. If a question has several links,
                    // SQLite's scalar subquery uses the first row it finds.
                    db(getActivity()).ExecuteQuery("UPDATE  crm_profiling_question SET questionnaire_name = (SELECT Q.name FROM crm_profiling_questionnaire Q WHERE Q.id = (SELECT N.questionnaire FROM profile_questionnaire_quest_rel N WHERE N.question= crm_profiling_question.id ) )  WHERE crm_profiling_question.id IN ("+ids+")");
                    // Copies the questionnaire's category in the same way, so the category filter
                    // can match these questions.
                    db(getActivity()).ExecuteQuery("UPDATE  crm_profiling_question SET category = (SELECT Q.category FROM crm_profiling_questionnaire Q WHERE Q.id = (SELECT N.questionnaire FROM profile_questionnaire_quest_rel N WHERE N.question= crm_profiling_question.id ) )  WHERE crm_profiling_question.id IN ("+ids+")");
                }

                answerstextview = new HashMap<>();

            }else{
                // Without retailer_id the user is told, and the screen navigates back.
                Toast.makeText(getActivity(),"Invalid Condition Occured. contact administrator",Toast.LENGTH_LONG).show();
                scope.main().onBackPressed();
            }

        }catch (Exception e){
            aLog.error(e);
        }
        View v = super.onCreateView(inflater, container, savedInstanceState);

        scope.main().clearallfloatingaction();

        setHasOptionsMenu(true);
        initMenuFragment();
        // Runs the profiling sync as a background task with a progress title, then closes the
        // menu.
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                PerformAsyncTask(getActivity(), "Syncing Survey",
                        new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                ProfilingService.PerformSyncData(getActivity(),false);
                                return null;
                            }
                        });
                closeMenuFragment();
            }
        });
        return v;
    }

    @Override
    public LinearLayout CreateListItemView(Context context, OEDataRow row, View convertView)
            throws Exception {
        LinearLayout v = super.CreateListItemView(context, row, convertView);
        try{
            RenderNameField(v, row.getString("name"));
            // Each row starts as a red "Not Answered" and turns green only if a saved answer is
            // found.
            RenderDetailsField(v,"Answer");
            TextView Description = RenderDescriptionField(v, "Not Answered");
            Description.setTextColor(Color.RED);
            if(Retaileranswers.size() > 0){
              for(OEDataRow rw : Retaileranswers){
                  // Question ids are compared as strings; the break means the first matching saved
                  // answer wins.
                  if(row.getString("id").equalsIgnoreCase(""+rw.getM2ORecord("question_id").getID())){
                      Description.setText(""+rw.getM2ORecord("answer_id").browse().get("name"));
                      Description.setTextColor(getResources().getColor(R.color.android_green_deep_dark));
                      break;
                  }
              }
            }
            // Registers the description view so the confirm handler can update it directly.
            answerstextview.put(row.getString("id"),Description);
            ShowContextImages(false, v);


        }catch (Exception e){
            aLog.error(e);
        }

        return v;
    }
    @Override
    public void OnChildItemClickedEvent(OEDataRow row) throws Exception {
        // Loads only the answers that belong to the tapped question.
        List<OEDataRow> answers = new AnswerDB(getActivity()).select("question_id = ?",new String[]{row.getString("id")});
        answerSelectionDialog(answers);

    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new QuestionDB(context);
    }

    @Override
    public Boolean isMainModule() {
        return false;
    }

    public void answerSelectionDialog(final List<OEDataRow> answers) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Clears any selection left from an earlier dialog, so only a choice made in this dialog
        // can be confirmed.
        selectedanswer = null;
        builder.setTitle("Select Answer")
                .setSingleChoiceItems(convertListToStringArray(answers, "No Answers Found"), -1,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected item
                                if (answers.size() > 0) {
                                    selectedanswer = answers.get(which);

                                }
                            }
                        })
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // A selection is accepted only if it exists and has a positive id;
                            // otherwise a toast asks for a valid answer.
                            if (selectedanswer != null && selectedanswer.getInt("id") > 0) {
                                int question_id = selectedanswer.getM2ORecord("question_id").getID();
                                // The save happens only when the question's row view is registered
                                // in the map.
                                if (answerstextview.containsKey(question_id+"")) {
                                    TextView tv = (TextView) answerstextview.get(question_id+"");
                                    tv.setText(selectedanswer.getString("name"));
                                    tv.setTextColor(Color.GREEN);
                                    PartnerAnswerDB pa = new PartnerAnswerDB(getActivity());
                                    OEValues values = new OEValues();
                                    values.put("answer_id", selectedanswer.getInt("id"));
                                    values.put("remarks","No Remarks ");
                                    // Looks for an existing profiling activity for this retailer
                                    // whose device_time contains the string returned by
                                    // OEDate.getDayBefore(0).
                                    List<OEDataRow> activities = new BeatOrdersDB(getActivity()).selectRaw("comments = 'Profiling' and retailer_id = "+retailer_id+" and device_time LIKE '%"+OEDate.getDayBefore(0)+"%'");
                                    if(activities.size() > 0){
                                        values.put("activity_id", activities.get(0).getInt("id"));
                                    }else{
                                        // A returned id of 0 means creation failed; the answer is
                                        // still saved, just without an activity_id.
                                        int act_id= new BeatOrdersDB(getActivity()).CreateBeatActivity("Profiling",retailer_id,beatplanid,beatscheduleid,"profiling");
                                        if(act_id != 0){
                                            values.put("activity_id", act_id);
                                        }else{
                                            Toast.makeText(getActivity(),"Could not Create Beat Activity",Toast.LENGTH_SHORT).show();
                                        }

                                    }

                                    // Works as an upsert: an existing row for this retailer and
                                    // question is updated, otherwise a new row is created with the
                                    // partner and question ids added.
                                    List<OEDataRow> rows = pa.select("partner_id = ? and question_id = ?", new String[]{retailer_id + "", question_id + ""});
                                    if (rows.size() > 0) {
                                        pa.update(values, rows.get(0).getInt("id"));
                                    } else {
                                        values.put("partner_id", retailer_id);
                                        values.put("question_id", question_id);
                                        pa.create(values);

                                    }

                                    RefreshPage();

                                }
                                dialog.dismiss();
                            } else {
                                Toast.makeText(getActivity(), "Please select valid answer", Toast.LENGTH_LONG).show();
                            }

                        } catch (Exception e) {
                            aLog.error(e);
                        }

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    private void RefreshPage(){
        // Detaching and then reattaching with commitNow rebuilds the view synchronously, which
        // reruns onCreateView and reloads the saved answers.
        getActivity().getSupportFragmentManager().beginTransaction().detach(ProfilingQuestionsList.this).commitNow();
        getActivity().getSupportFragmentManager().beginTransaction().attach(ProfilingQuestionsList.this).commitNow();
    }

    @Override
    public String setFragmentTitle() {
        return "Questionnaire";
    }


}
