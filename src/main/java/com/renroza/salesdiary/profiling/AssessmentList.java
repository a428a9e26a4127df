/*
 * Lists active assessment questionnaires that are not run at a retailer and whose end day is today
 * or later. Only global ones, or ones mapped to one of the user's territories, are kept, and role
 * and new-user criteria then filter them further. onCreateView loads and filters mRecordsList
 * before the base list fragment builds its view. CreateListItemView renders each row with the
 * user's answered-question count for the row's period, a colored progress bar and a button that
 * opens SurveyQuestionList. The Sync menu button runs a background sync, then raiseSyncFinish
 * rebuilds mRecordsList with the same filters and refreshes the adapter.
 */
package com.renroza.salesdiary.profiling;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.BaseRecyclerQuestionnaireFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.util.FileHelper;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class AssessmentList extends BaseListFragment {
    View mView;
    /**
     * Holds the fragment arguments; every start-button click writes questionnaire_id, type and
     * sometimes result_mid into this same Bundle before passing it to SurveyQuestionList.
     */
    Bundle bundle;

    @Override
    public Boolean isMainModule() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            bundle = getArguments();
            scope.main().setTitle(LabelConfigModel.Assessment + " List");
            // Territory IDs enter the SQL IN list by stripping the brackets from List.toString(),
            // so [3, 7] becomes 3, 7.
            List<Object> Ids = new ResTerritoryDB(mContext).getMyTerritoryIDs();
            QuestionnaireDB questionnaireDB = new QuestionnaireDB(mContext);
            // end_date is cut to its day with strftime and compared as text with OEDate.getDay(),
            // so a questionnaire whose end day equals that value is still listed; a non-global one
            // stays only if questionnaire_mapping links it to a listed territory.
            mRecordsList = questionnaireDB.selectRaw(" survey_at_retailer = 'false' and  active = 'true' AND type = 'assessment' and strftime('%Y-%m-%d',end_date) >= '" + OEDate.getDay() + "' and (global_survey = 'true' or id in (select questionnaire_id from questionnaire_mapping where territory_id in (" + Ids.toString().replace("[", "").replace("]", "") + ")))");
            // Filters mRecordsList in place before the base view is created from it.
            removeFailingCriteria();
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // The callback unregisters itself before going home, so it is not left
                    // attached to later screens.
                    scope.main().setOnBackPressed(null, null);
                    scope.main().startHomeFragment();
                }
            }, requireActivity());
            mView = super.onCreateView(inflater, container, savedInstanceState);
            setAdditionalMenuButton();
            setHasOptionsMenu(true);

        } catch (Exception ex) {
            // Any failure is logged and whatever mView holds is returned, which is null if the
            // error came before super.onCreateView.
            aLog.error(ex);
            ex.printStackTrace();
        }
        return mView;
    }

    @Override
    public LinearLayout CreateListItemView(Context context, final OEDataRow row, View parentView)
            throws Exception {
        View view;
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        String query = "";
        view = inflater.inflate(R.layout.assessment_list_item, null);
        TextView namefield = (TextView) view.findViewById(R.id.listitem_namefield);
        TextView details = (TextView) view.findViewById(R.id.listitem_details);
        TextView descriptionField = (TextView) view.findViewById(R.id.listitem_descriptionfield);
        TextView progress_no = (TextView) view.findViewById(R.id.progress_no);
        ImageView progress_img = (ImageView) view.findViewById(R.id.progress_img);
        LinearLayout progressbar = (LinearLayout) view.findViewById(R.id.progress);
        // The bar is built in code and added to the progress container near the end; it keeps
        // ProgressBar's default maximum of 100, so progress is given as a percentage.
        ProgressBar pb = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        Button viewContentButton = (Button) view.findViewById(R.id.viewContentButton);
        final Button startButton = (Button) view.findViewById(R.id.startButton);
        final ImageView contentImg = (ImageView) view.findViewById(R.id.contentImg);
        String result_mid = "";

        // A missing content_url or one that is empty (ignoring case) hides the button; otherwise a
        // click opens the URL with ACTION_VIEW.
        if (row.hasField("content_url") && !row.getString("content_url").equalsIgnoreCase("")) {
            viewContentButton.setVisibility(View.VISIBLE);
            viewContentButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(row.getString("content_url")));
                    mContext.startActivity(browserIntent);
                }
            });
        } else {
            viewContentButton.setVisibility(View.GONE);
        }

        if (row.hasField("image_url") && !row.getString("image_url").equalsIgnoreCase("")) {
            contentImg.setVisibility(View.VISIBLE);
            // A one-element array lets the background callable pass the decoded bitmap to the
            // follow-up callable, because anonymous classes can only capture effectively final
            // locals.
            final Bitmap bmp[] = new Bitmap[1];
            // The first callable downloads and decodes the image; the second runs afterwards and
            // sets it, with a full-screen click handler, only when decoding produced a bitmap,
            // otherwise the view keeps its inflated image.
            BaseFragment.PerformBackGroundTask(context, "Fetching Assessment Image...", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    URL url = new URL(row.getString("image_url"));
                    URLConnection conn = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    InputStream in = conn.getInputStream();
                    try {
                        bmp[0] = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                        if (conn instanceof HttpURLConnection) {
                            ((HttpURLConnection) conn).disconnect();
                        }
                    }
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    if (bmp[0] != null) {
                        contentImg.setImageBitmap(bmp[0]);
                        contentImg.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) throws Exception {
                                FileHelper.showFullImage(context, bmp[0]);
                            }
                        });
                    }
                    return null;
                }
            });
        } else {
            contentImg.setImageResource(R.drawable.assessment_default);
        }

        String periodQuery = "";
        // period limits which results count: daily matches completion day to today, weekly,
        // monthly and yearly to 7, 30 and 365 days back; a missing or other period counts every
        // result.
        if (row.hasField("period")) {
            if (row.getString("period").equalsIgnoreCase("daily")) {
                periodQuery = " and strftime('%Y-%m-%d',r.completion_date) = '" + OEDate.getDay() + "'";
            } else if (row.getString("period").equalsIgnoreCase("weekly")) {
                periodQuery = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(7) + "'";
            } else if (row.getString("period").equalsIgnoreCase("monthly")) {
                periodQuery = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(30) + "'";
            } else if (row.getString("period").equalsIgnoreCase("yearly")) {
                periodQuery = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(365) + "'";
            }
        }

        namefield.setText(row.getString("name"));
        details.setText("" + OEDate.convertToDisplayDate(row.getString("end_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
        descriptionField.setText(row.getString("description"));

        // Counts distinct answered question_ids across all matching results of this user and
        // questionnaire; with no matching answers the aggregate still gives one row with count 0,
        // result_id 0 and an empty result_mid via coalesce.
        query = "select coalesce(r.id,0) as result_id, count(distinct pa.question_id) ans_count,  coalesce(r.mid, '') as result_mid "
                + "from partner_profiling_answers pa  inner join crm_profiling_result r ON pa.result_id = r.id where  r.user_id = " + OEUser.current(mContext).getUserId()
                + " and  r.questionnaire_id = " + row.getInt("id") + periodQuery;
        Cursor ANSCursor = db(getActivity()).RawQuery(query);
        int ans_question_count = 0;
        int resultId = 0;
        if (ANSCursor.moveToFirst()) {
            do {
                // A row whose ans_count reads as the text null is skipped; the last other row sets
                // the count, result id and result_mid.
                if (!ANSCursor.getString(ANSCursor.getColumnIndex("ans_count")).equalsIgnoreCase("null")) {
                    ans_question_count = ANSCursor.getInt(ANSCursor.getColumnIndex("ans_count"));
                    resultId = ANSCursor.getInt(ANSCursor.getColumnIndex("result_id"));
                    result_mid = ANSCursor.getString(ANSCursor.getColumnIndex("result_mid"));
                }
            } while (ANSCursor.moveToNext());
        }
        ANSCursor.close();
        // The total uses result_mid together with the questionnaire row.
        int questions_count = BaseRecyclerQuestionnaireFragment.getQuestionsCount(result_mid, mContext, row);
        int puramparty = 0;
        if (questions_count > 0) {
            // Integer division truncates: 7 of 9 answered gives 700 / 9 = 77.
            puramparty = (ans_question_count * 100) / questions_count;
            pb.setProgress(puramparty);
            progress_no.setText(ans_question_count + "/" + questions_count);
        } else {
            pb.setProgress(0);
            progress_no.setText("0/0");
        }

        LinearLayout.LayoutParams LLParams
                = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20);
        LLParams.weight = 1;
        LLParams.gravity = Gravity.CENTER;

        // Starts at 3 so that, with no saved result, the mandatory check is skipped and the
        // percentage alone picks the icon and colors.
        int outputmanda = 3;
        // With a saved result, ResultDB.checkMandatory on that single row decides; a return of 0
        // gives the tick and green bar whatever the percentage.
        if (resultId != 0) {
            OEDataRow result = new ResultDB(context).select(resultId);
            List<OEDataRow> resultLst = new ArrayList<>();
            resultLst.add(result);
            outputmanda = ResultDB.checkMandatory(context, resultLst);
        }

        int mapcolor = R.color.greenProgress;
        if (outputmanda == 0) {
            progress_img.setImageResource(R.drawable.ic_tick_mark);
            pb.setProgressDrawable((getActivity().getResources().getDrawable(R.drawable.progressbar)));
        } else if (puramparty < 30) {
            progress_img.setImageResource(R.drawable.ic_warning);
            pb.setProgressDrawable((getActivity().getResources().getDrawable(R.drawable.progressbar_red)));
            mapcolor = R.color.pinkProgress;
        } else if (puramparty >= 30 && puramparty < 100) {
            progress_img.setImageResource(R.drawable.ic_progressing);
            pb.setProgressDrawable((getActivity().getResources().getDrawable(R.drawable.progressbar_blue)));
            mapcolor = R.color.yellowProgress;
        } else {
            progress_img.setImageResource(R.drawable.ic_tick_mark);
            pb.setProgressDrawable((getActivity().getResources().getDrawable(R.drawable.progressbar)));
        }
        // Set again after the progress drawable is replaced, so the new drawable shows the same
        // level.
        pb.setProgress(puramparty);

        // The chosen color tints the indeterminate drawable, the count text and the status icon
        // alike.
        pb.getIndeterminateDrawable().setColorFilter(getResources().getColor(mapcolor), PorterDuff.Mode.SRC_IN);
        progress_no.setTextColor(getResources().getColor(mapcolor));
        progress_img.setColorFilter(getContext().getResources().getColor(mapcolor));

        progressbar.addView(pb, LLParams);

        // No answered question shows a green Start Assessment button; any answer switches it to a
        // blue-bordered View Answer.
        if (ans_question_count == 0) {
            startButton.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green));
            startButton.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
            startButton.setText("Start Assessment");
        } else {
            startButton.setText("View Answer");
            startButton.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_border_blue));
            startButton.setTextColor(mContext.getResources().getColor(R.color.blue_shade));
        }

        // Effectively final copies so the click listener can capture them.
        int finalResultId = resultId;
        String finalResult_mid = result_mid;
        startButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                if (bundle == null)
                    bundle = new Bundle();
                bundle.putInt("questionnaire_id", row.getInt("id"));
                bundle.putString("type", "assessment");
                // result_mid is added only when a saved result was found for this questionnaire.
                if (finalResultId != 0) {
                    bundle.putString("result_mid", finalResult_mid);
                }
                scope.main().startChildFragment(new SurveyQuestionList(), bundle, false);
            }
        });
        return (LinearLayout) view;
    }

    /**
     * Drops the rows of mRecordsList whose Role or New User criteria exclude the current user.
     */
    private void removeFailingCriteria() throws Exception {
        // Rows are collected and removed after the loop, since removing from mRecordsList while
        // iterating it would throw ConcurrentModificationException.
        List<OEDataRow> removeRecord = new ArrayList<>();
        for (OEDataRow row : mRecordsList) {

            CriteriaDB criteriaDB = new CriteriaDB(mContext);
            List<OEDataRow> criteriaLines = criteriaDB.selectRaw("questionnaire_id = " + row.getInt("id"));
            // A questionnaire with no criteria rows is always kept.
            if (criteriaLines.size() > 0) {
                OEDataRow currentuser = new ResUsersDB(mContext).select(OEUser.current(mContext).getUserId().intValue());
                for (OEDataRow criteria : criteriaLines) {
                    if (criteria.hasField("type")) {
                        if (criteria.getString("type").equals("Role")) {
                            // A Role criterion passes when any Role row of this questionnaire has
                            // the user's role_id as its value; a user not found in ResUsersDB
                            // removes the row.
                            if (currentuser == null || new CriteriaDB(mContext).selectRaw("questionnaire_id = " + row.getInt("id") + " and type = 'Role' and value = " + currentuser.getM2ORecord("role_id").getID()).size() == 0) {
                                removeRecord.add(row);
                                // The first failing criterion removes the row once and skips its
                                // remaining criteria.
                                break;
                            }
                        } else if (criteria.getString("type").equals("New User")) {
                            List<OEDataRow> appDetails = new ApplicationDB(mContext).select();
                            // The threshold comes from new_days on the first ApplicationDB row,
                            // defaulting to 1.
                            int totalDays = 1;
                            if (appDetails.size() > 0 && appDetails.get(0).hasField("new_days")) {
                                totalDays = appDetails.get(0).getInt("new_days");
                            }

                            // This criterion never removes the row when the user has no
                            // create_date.
                            if (currentuser != null && criteria.getBoolean("value") && currentuser.hasField("create_date") && OEDate.getIntervalFromDateTime(currentuser.getString("create_date")) > totalDays) {
                                // A true value removes the row once the interval since create_date
                                // exceeds the threshold, e.g. 10 against 7.
                                removeRecord.add(row);
                                break;
                            } else if (currentuser != null && !criteria.getBoolean("value") && currentuser.hasField("create_date") && OEDate.getIntervalFromDateTime(currentuser.getString("create_date")) < totalDays) {
                                removeRecord.add(row);
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (removeRecord != null && removeRecord.size() > 0) {
            for (OEDataRow removeRow : removeRecord) {
                mRecordsList.remove(removeRow);
            }
        }
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new QuestionnaireDB(context);
    }

    /**
     * Reloads from the local table after a sync, with the filters of the first load: global
     * surveys plus those mapped to at least one of the user's territories, then the criteria.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent serviceIntent) {
        try {
            // Unlike onCreateView, territory filtering happens in Java after this query rather
            // than inside it.
            mRecordsList = db(getActivity()).selectRaw("survey_at_retailer = 'false' and active = 'true' AND type = 'assessment' and strftime('%Y-%m-%d',end_date) >= '" + OEDate.getDay() + "'");
            List<OEDataRow> dataRows = new ArrayList<>();
            for (OEDataRow row : mRecordsList) {
                if (!row.getBoolean("global_survey")) {
                    // Territory IDs are read again for each non-global row.
                    List<Object> Ids = new ResTerritoryDB(mContext).getMyTerritoryIDs();
                    List<OEDataRow> questionnaireLines = new QuestionnaireMappingDB(mContext).selectRaw("questionnaire_id = " + row.getInt("id") + " and  territory_id in (" + Ids.toString().replace("[", "").replace("]", "") + ")");
                    if (questionnaireLines.size() == 0) {
                        dataRows.add(row);
                    }
                }
            }
            if (dataRows.size() > 0) {
                for (OEDataRow dataRow : dataRows) {
                    mRecordsList.remove(dataRow);
                }
            }
            removeFailingCriteria();
            // Without an adapter only mRecordsList is updated.
            if (listAdapter != null) {
                listAdapter.setData(mRecordsList);
                listAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String setFragmentTitle() {
        return LabelConfigModel.Assessment + " List";
    }

    @Override
    public void OnChildItemClickedEvent(OEDataRow row) {
    }

    private void setAdditionalMenuButton() {

        // The menu fragment is initialised before its Sync button is added.
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                try {
                    // Syncs, then closes the menu; any exception is printed and the menu stays
                    // open.
                    PerformPageSync();
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void PerformPageSync() {
        // The first callable runs ProfilingService.PerformSyncData with false; the second then
        // reloads the list through raiseSyncFinish with a null intent, which that method does not
        // read.
        BaseFragment.PerformAsyncTask(getActivity(), "Syncing Questionnaires . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                ProfilingService.PerformSyncData(getActivity(), false);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() {
                raiseSyncFinish(getActivity(), null);
                return null;
            }
        });
    }
}
