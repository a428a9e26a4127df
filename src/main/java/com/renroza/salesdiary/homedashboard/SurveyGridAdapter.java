/*
 * Fills each questionnaire cell of a dashboard grid from a list of OEDataRow rows, reading live
 * counts and scores from the local profiling tables with raw SQL on every bind. The assessment
 * flag picks one of two layouts. Assessment cells show the current user's answered-question count,
 * a score or end date, and a color taken from the mandatory-answer check and the completion
 * percentage. Survey cells show today's average score across users plus today's draft and
 * submitted result counts. Tapping a cell opens the assessment list or that questionnaire's survey
 * summary, and setData swaps the list and redraws every cell.
 */
package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseRecyclerQuestionnaireFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.profiling.AssessmentList;
import com.renroza.salesdiary.profiling.PartnerAnswerDB;
import com.renroza.salesdiary.profiling.ResultDB;
import com.renroza.salesdiary.profiling.SurveySummaryList;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

public class SurveyGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows are read by position on each bind. Each needs "id" and "name", and in assessment mode
     * also "end_date" and a "questions_ids" relation, while "period" is optional.
     */
    List<OEDataRow> surveyData;
    Context mContext;
    /**
     * Chooses the binding branch for every cell. It is unboxed on each bind outside the try
     * blocks, so it must not be null.
     */
    Boolean assessment;


    public SurveyGridAdapter(Context context, List<OEDataRow> surveyData, Boolean assessment) {
        this.surveyData = surveyData;
        this.mContext=context;
        this.assessment=assessment;

    }




    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every cell uses the same layout, so viewType is ignored.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_survey, parent, false);

        return new surveyGridItem(view);
    }

    /**
     * Each branch runs its queries inside its own try, so a failure stops binding at that step and
     * any views not yet set keep what the recycled holder last showed.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        ((surveyGridItem) holder).tvQuestionnaireName.setText(surveyData.get(position).getString("name"));
        if(assessment){
            try {
                ((surveyGridItem) holder).draft_txv.setVisibility(View.INVISIBLE);


               // Restrict results to the questionnaire's period
               String condition = "";
               // A missing or unrecognised period leaves condition empty, so every completion date
               // counts. For example "weekly" keeps only results whose yyyy-mm-dd completion day
               // is on or after the text OEDate.getDayBefore(7) returns, compared as text.
               if(surveyData.get(position).hasField("period")) {
                   if (surveyData.get(position).getString("period").equalsIgnoreCase("daily")) {
                       condition = " and strftime('%Y-%m-%d',r.completion_date) = '"+ OEDate.getDay() +"'";
                   } else if (surveyData.get(position).getString("period").equalsIgnoreCase("weekly")) {
                       condition = " and strftime('%Y-%m-%d',r.completion_date) >= '"+OEDate.getDayBefore(7)+"'";
                   } else if (surveyData.get(position).getString("period").equalsIgnoreCase("monthly")) {
                       condition = " and strftime('%Y-%m-%d',r.completion_date) >= '"+OEDate.getDayBefore(30)+"'";
                   } else if (surveyData.get(position).getString("period").equalsIgnoreCase("yearly")) {
                       condition = " and strftime('%Y-%m-%d',r.completion_date) >= '"+OEDate.getDayBefore(365)+"'";
                   }
               }
                // count(distinct question_id) without GROUP BY yields a single row. With no
                // matching result the count is 0 and coalesce turns the missing id and mid into 0
                // and an empty string, which later leads to status 3.
                String sql = "select coalesce(r.id,0) as result_id,coalesce(r.mid,'') as result_mid,count(distinct pa.question_id) ans_count " +
                        "from partner_profiling_answers pa  " +
                        "inner join crm_profiling_result r ON pa.result_id = r.id " +
                        "where r.user_id = " + OEUser.current(mContext).getUserId() +" " +
                        "and r.questionnaire_id = " + surveyData.get(position).getInt("id") + ""+condition;

                Cursor cr = new PartnerAnswerDB(mContext).RawQuery(sql);

                int submitCount = 0;
                String mid = "";
                int result_id = 0;
                // The loop keeps the values of the last row read, and skips a row whose ans_count
                // reads as the text "null".
                if (cr.moveToFirst()) {
                    do {
                        if(!cr.getString(cr.getColumnIndex("ans_count")).equalsIgnoreCase("null")){
                            submitCount = cr.getInt(cr.getColumnIndex("ans_count"));
                            mid = cr.getString(cr.getColumnIndex("result_mid"));
                            result_id =  cr.getInt(cr.getColumnIndex("result_id"));
                        }
                    } while(cr.moveToNext());
                }
                cr.close();


                // The denominator comes from getQuestionsCount for the found result mid, which is
                // empty when none matched. For example 4 answered of 12 shows "4/12".
                int Total_data = BaseRecyclerQuestionnaireFragment.getQuestionsCount(mid,mContext,surveyData.get(position));
                ((surveyGridItem) holder).submit_txv.setText(submitCount+"/"+Total_data);


                // Averages only today's scores of the current user for this questionnaire,
                // regardless of the period filter used for the answer count.
                String query = "select avg(cpr.score) from crm_profiling_result cpr where " +
                        "cpr.user_id = " + OEUser.current(mContext).getUserId() + " and  " +
                        "strftime('%Y-%m-%d',cpr.completion_date) ='" + OEDate.getLocalDay() + "' and " +
                        "cpr.questionnaire_id = " + surveyData.get(position).getInt("id");

                double Data = 0.0;
                Cursor cursor = new PartnerAnswerDB(mContext).RawQuery(query);
                if (cursor.moveToFirst()){
                    Data = cursor.getDouble(0);
                }
                cursor.close();

                // A positive average shows as a rounded green percentage. Otherwise, including
                // when nothing was scored today, the questionnaire's end date is shown in red.
                if(Data > 0.0) {
                    ((surveyGridItem) holder).details.setText("Score: "+ MathHelper.roundConfig(Data+"")+ "%");
                    ((surveyGridItem) holder).details.setTextColor(mContext.getResources().getColor(R.color.textColorGreen));
                } else {

                    ((surveyGridItem) holder).details.setText(OEDate.convertToDisplayDate(surveyData.get(position).getString("end_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                    ((surveyGridItem) holder).details.setTextColor(mContext.getResources().getColor(R.color.cpb_red));
                }


                // 3 means no result exists yet
                int status = 0;
                // Only an existing result is checked, wrapped in a one-item list for
                // ResultDB.checkMandatory. A status of 0 overrides the percentage colors below.
                if (result_id != 0) {
                    OEDataRow result = new ResultDB(mContext).select(result_id);
                    List<OEDataRow> rows = new ArrayList<>();
                    rows.add(result);
                    status = ResultDB.checkMandatory(mContext, rows);
                } else {
                    status = 3;
                }

                // The percentage divides by the questionnaire's linked question count, not by
                // Total_data, using integer division: 5 of 12 gives 41 and 3 of 12 gives 25. A
                // questionnaire with no linked questions stays at 0.
                int Question_Total = surveyData.get(position).getM2MRecord("questions_ids").browseEach().size();
                int percentage = 0;
                if (Question_Total > 0)
                    percentage = submitCount * 100 / Question_Total;

                int color = 0;
                if(status == 0)
                    color = R.color.textColorGreen;
                else {
                    // Below 30 is red, 30 to 99 is yellow, and 100 or more is green, so 41 gives
                    // yellow and 25 gives red.
                    if (percentage < 30) {
                        color = R.color.cpb_red;
                    } else if (percentage >= 30 && percentage < 100) {
                        color = R.color.yellowProgress;
                    } else {
                        color = R.color.greenProgress;
                    }
                }
                ((surveyGridItem) holder).submit_txv.setTextColor(mContext.getResources().getColor(color));



                ((surveyGridItem) holder).grid_item_layout.setOnClickListener(new SingleClickListener() {
                    // Every assessment cell opens the same AssessmentList with type "assessment",
                    // whichever questionnaire was tapped.
                    @Override
                    public void onClicked(View v) throws Exception {
                        Bundle bundle=new Bundle();
                        bundle.putString("type","assessment");
                        new AppScope(mContext).main().startChildFragment(new AssessmentList(),bundle,false);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            // Survey branch: figures cover today for all users, since neither this score query nor
            // the draft and submitted lookups filter by user.
            try {
                String query = "select avg(cpr.score) from crm_profiling_result cpr where " +
                        "strftime('%Y-%m-%d',cpr.completion_date) ='" + OEDate.getLocalDay() + "' and " +
                        "cpr.questionnaire_id = " + surveyData.get(position).getInt("id");

                double Data = 0.0;
                Cursor cursor = new PartnerAnswerDB(mContext).RawQuery(query);
                if (cursor.moveToFirst()){
                    Data = cursor.getDouble(0);
                }
                cursor.close();

                // With no positive score, details is made invisible rather than gone, so the cell
                // keeps its layout size.
                if(Data > 0.0) {
                    ((surveyGridItem) holder).details.setVisibility(View.VISIBLE);
                    ((surveyGridItem) holder).details.setText("Score: "+ MathHelper.roundConfig(Data+"")+"%");
                    ((surveyGridItem) holder).details.setTextColor(mContext.getResources().getColor(R.color.textColorGreen));
                } else {
                    ((surveyGridItem) holder).details.setVisibility(View.INVISIBLE);
                }


                // Counts come from fetching today's matching result rows and taking the list size.
                // "completed" and "approved" both count as submitted.
                List<OEDataRow> drafts = new ResultDB(mContext).selectRaw("status = 'draft' and " +
                        "strftime('%Y-%m-%d',completion_date) ='" + OEDate.getLocalDay() + "' and " +
                        "questionnaire_id = " + surveyData.get(position).getInt("id"));
                ((surveyGridItem) holder).draft_txv.setText("Draft: "+ drafts.size());

                List<OEDataRow> submit = new ResultDB(mContext).selectRaw("status in ('completed', 'approved') and " +
                        "strftime('%Y-%m-%d',completion_date) ='" + OEDate.getLocalDay() + "' and " +
                        "questionnaire_id = " + surveyData.get(position).getInt("id"));
                ((surveyGridItem) holder).submit_txv.setText("Submitted: "+ submit.size());

                ((surveyGridItem) holder).grid_item_layout.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        Bundle bundle=new Bundle();
                        // The questionnaire id is read from surveyData at click time, using the
                        // position captured when the cell was bound.
                        bundle.putInt("questionnaire_id",surveyData.get(position).getInt("id"));
                        new AppScope(mContext).main().startChildFragment(new SurveySummaryList(),bundle,false);
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    @Override
    public int getItemCount() {
        return surveyData.size();
    }

    /**
     * Replaces the backing list and redraws all cells, so every visible cell runs its queries
     * again.
     */
    public void setData(List<OEDataRow> surveyData) {
        this.surveyData = surveyData;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they follow the list order rather than the rows.
        return position;
    }

    /**
     * Looks up the cell's five views once per inflated layout so that later binds can reuse them.
     */
    public class surveyGridItem extends RecyclerView.ViewHolder {
        TextView tvQuestionnaireName, details,draft_txv,submit_txv;
        LinearLayout grid_item_layout;

        surveyGridItem(View view) {
            super(view);
            tvQuestionnaireName = view.findViewById(R.id.tvQuestionnaireName);
            details= view.findViewById(R.id.details);
            draft_txv=view.findViewById(R.id.draft_txv);
            submit_txv=view.findViewById(R.id.submit_txv);
            grid_item_layout = view.findViewById(R.id.grid_item_layout);
        }
    }
}
