/*
 * Shows the survey results recorded for one questionnaire, whose id comes from the fragment
 * arguments, as a searchable list built on the BaseTabLayoutFragment hooks. onCreateView loads the
 * questionnaire row, sets the base fragment flags before calling super to create the view, and
 * then wires an ADD button for consumer surveys, row clicks, back handling and the Search and Sync
 * menu buttons. LoadData runs selectSurveyList, which copies each row of a joined SQL query into
 * an OEDataRow and hands the list to setDataList. CreateListItemView draws each row with a freshly
 * built progress bar whose colour follows the answered share. Sync and raiseSyncFinish both end in
 * RefreshPage, and a row click reuses the arguments bundle to open SurveyQuestionList for that
 * result's mid.
 */
package com.renroza.salesdiary.profiling;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseRecyclerQuestionnaireFragment;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.homedashboard.ScheduleFragment;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class SurveySummaryList extends BaseTabLayoutFragment {
    public static final  String TAG = "SurveySummaryList";
    Typeface openSanSemiBold, openSanReg, openSanBold;
    /**
     * The fragment's arguments; onListViewItemClicked writes into this same bundle and passes it
     * on, and the row click listener is only installed when questionnaireRow was loaded, which can
     * only happen when this bundle was present.
     */
    Bundle bundle;
    /**
     * Stays 0 when the arguments lack the key, and selectSurveyList then filters on
     * questionnaire_id = 0.
     */
    int questionnaire_id = 0;
    /**
     * Remains null without arguments, in which case neither the ADD card nor the row click
     * listener is set up.
     */
    OEDataRow questionnaireRow = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            bundle = getArguments();
            // Without the key the title, questionnaire id and questionnaire row are all left at
            // their defaults.
            if (bundle != null && bundle.containsKey("questionnaire_id")) {
                questionnaire_id = bundle.getInt("questionnaire_id");
                QuestionnaireDB db = new QuestionnaireDB(mContext);
                questionnaireRow = db.select(questionnaire_id);
                if (questionnaireRow.hasField("name"))
                    scope.main().setTitle(questionnaireRow.getString("name"));
            }

            openSanSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            openSanReg = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
            openSanBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");

            // Both flags are set before super.onCreateView, which returns mView; every
            // findViewById call below depends on that view.
            ShowAlldataInSeperateTab(true);
            EnableAsyncPageLoad(true);

            mView = super.onCreateView(inflater, container, savedInstanceState);

            setHasOptionsMenu(true); // Add Menu

            if(questionnaireRow!=null) {

                // A consumer survey has type "survey" (any case) and survey_at_retailer false. For
                // example, type "Survey" with survey_at_retailer false shows the green ADD card,
                // while type "retailer" never does.
                boolean isConsumerSurvey = questionnaireRow.getString("type").equalsIgnoreCase("survey") && !questionnaireRow.getBoolean("survey_at_retailer");
                if (isConsumerSurvey) {
                    CardView cardView = mView.findViewById(R.id.button_layout_cardview);
                    cardView.setVisibility(View.VISIBLE);
                    cardView.setCardBackgroundColor(Color.parseColor("#379961"));
                    TextView buttonLayout = mView.findViewById(R.id.button_layout_next);
                    buttonLayout.setText("ADD");
                    buttonLayout.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            Bundle params = new Bundle();
                            params.putString("called_from_survey_list", "mid");
                            // Passes 0 and the questionnaire id, with the same
                            // "called_from_survey_list" = "mid" marker that onListViewItemClicked
                            // sends to SurveyQuestionList.
                            ScheduleFragment.showConsumerSurveyPopup(mContext, 0, questionnaire_id, params);
                        }
                    });
                }

                // Reuses the base fragment's list view when it is already set, otherwise looks it
                // up in the inflated layout.
                if (mSearcListView == null)
                    mSearcListView = (ListView) mView.findViewById(R.id.search_Listview);
                mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            // The position is looked up in mFilteredDataList, and any exception
                            // here, such as an index out of range, is only printed.
                            onListViewItemClicked(mFilteredDataList.get(position));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // A first back press closes the off-screen search layout while it is showing.
                    // Otherwise both branches clear this handler and start the home fragment,
                    // whether or not arguments were given.
                    if (IsSearchVisible() != View.GONE)
                        hideOffScreenSearchLayout();
                    else {
                        if (bundle == null) {
                            scope.main().setOnBackPressed(null, null);
                            scope.main().startHomeFragment();
                        } else {
                            scope.main().setOnBackPressed(null, null);
                            scope.main().startHomeFragment();
                        }
                    }
                }
            }, requireActivity());


            // Adds the Search and Sync entries to the menu fragment once the view exists.
            SetAditionalMenuButton();
        } catch (Exception e) {

            e.printStackTrace();
            // Any setup failure is printed and shown as a generic alert. mView is still returned,
            // and it is null if the failure came before super.onCreateView.
            ShowAlertDialog(getActivity(), "Oops!", "Something went wrong . . .contact support team !");
        }
        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search action view opens the same off-screen search as the Search menu button,
        // matching on the "name" field.
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_base_tab_fragment_search);
        View actionView = menuItem.getActionView();
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOffscreenSearchLayout("Search by Survey Name", Arrays.asList("name"));
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void RefreshPage() throws Exception {
        // Reached after a Sync finishes and from raiseSyncFinish; the base class reloads through
        // LoadDataAndSetupTabs.
        LoadDataAndSetupTabs();
    }


    public static int UpdatedRecords;


    @Override
    public void LoadData() {
        try {
            // selectSurveyList catches its own failures and returns whatever rows it gathered,
            // possibly none, so setDataList always receives a list.
            setDataList(selectSurveyList());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Selecting the Profiling Survey List Field Configurations
     */
    private List<OEDataRow> selectSurveyList() {
        // Stays empty when the query fails or matches nothing.
        List<OEDataRow> selectedDataList = new ArrayList<>();
        try {
            // Groups by cpr.id, so each result gives one row. The inner joins drop results whose
            // questionnaire has no linked questions or that have no saved answers. total_count and
            // answered_questions count distinct questions and answered question ids. The left
            // joins on partner_id fill retailer, distributor or user names, depending on the
            // partner, and the user_id join fills the recording user. strftime's yyyy-mm-dd output
            // is compared as text with the cutoff from OEDate.getDayBefore(31), and the newest
            // results come first. Both values are concatenated into the SQL text.
            String sql = "select " +
                    " cpr.status," +
                    "cpr.status as result_status," +
                    " cpr.error_status as error," +
                    " cpr.sync_status," +
                    " cpr.id," +
                    " cpr.mid," +
                    " cpr.customer_name," +
                    " cpr.customer_mobile," +
                    " cpr.questionnaire_id," +
                    " cpr.completion_date,cpr.score," +
                    "cpr.activity_id," +
                    " cpq.name as name," +
                    "cpq.type as type," +
                    "  count(distinct(pqqr.question)) as total_count," +
                    " rr.name as retailer_name,rr.mobile as retailer_mobile, rd.name as distributor_name, ru.user_name as user_name," +
                    "rru.user_name as user," +
                    " count(distinct(ppa.question_id)) as answered_questions" +
                    " from  crm_profiling_result as cpr" +
                    " inner join crm_profiling_questionnaire as cpq on cpq.id = cpr.questionnaire_id" +
                    " inner join profile_questionnaire_quest_rel as pqqr on pqqr.questionnaire = cpr.questionnaire_id" +
                    " inner join partner_profiling_answers as ppa on ppa.result_id = cpr.id " +
                    " left join  res_retailer as rr on rr.id = cpr.partner_id " +
                    " left join res_distributor as rd on rd.id = cpr.partner_id " +
                    " left join res_users as ru on ru.partner_id = cpr.partner_id   " +
                    " left join res_users as rru on rru.id = cpr.user_id   " +
                    " where strftime('%Y-%m-%d',cpr.completion_date) >='" + OEDate.getDayBefore(31) + "'" +
                    " and cpr.questionnaire_id = " + questionnaire_id+" group by cpr.id having count(distinct(pqqr.question)) > 0  order by cpr.completion_date desc";

            // Each name matches an alias in the select list above. A column added to the query
            // only reaches the row when it also gets an entry here.
            List<OEColumn> columns = new ArrayList<>();
            columns.add(new OEColumn("status", "status", BaseFields.varchar(256)));
            columns.add(new OEColumn("result_status", "result_status", BaseFields.varchar(256)));
            columns.add(new OEColumn("error", "error", BaseFields.varchar(256)));
            columns.add(new OEColumn("sync_status", "sync_status", BaseFields.varchar(256)));
            columns.add(new OEColumn("id", "id", BaseFields.integer()));
            columns.add(new OEColumn("mid", "mid", BaseFields.varchar(50)));
            columns.add(new OEColumn("customer_name", "customer_name", BaseFields.varchar(256)));
            columns.add(new OEColumn("customer_mobile", "customer_mobile", BaseFields.varchar(256)));
            columns.add(new OEColumn("questionnaire_id", "questionnaire_id", BaseFields.integer()));
            columns.add(new OEColumn("completion_date", "completion_date", BaseFields.datetime()));
            columns.add(new OEColumn("score", "score", BaseFields.varchar(50)));
            columns.add(new OEColumn("activity_id", "activity_id", BaseFields.integer()));
            columns.add(new OEColumn("name", "name", BaseFields.varchar(50)));
            columns.add(new OEColumn("type", "type", BaseFields.varchar(50)));
            columns.add(new OEColumn("answered_questions", "answered_questions", BaseFields.integer()));
            columns.add(new OEColumn("total_count", "total_count", BaseFields.integer()));
            columns.add(new OEColumn("retailer_name", "retailer_name", BaseFields.varchar(50)));
            columns.add(new OEColumn("retailer_mobile", "retailer_mobile", BaseFields.varchar(50)));
            columns.add(new OEColumn("distributor_name", "distributor_name", BaseFields.varchar(50)));
            columns.add(new OEColumn("user_name", "user_name", BaseFields.varchar(50)));
            columns.add(new OEColumn("user", "user", BaseFields.varchar(50)));

            Cursor cursor = new QuestionnaireDB(mContext).RawQuery(sql);
            if (cursor.moveToFirst()) {
                do {
                    OEDataRow rows = new OEDataRow();
                    for (OEColumn column : columns) {
                        String key = column.getName();
                        rows.put(key, new QuestionnaireDB(mContext).createRowData(column, cursor));

                    }
                    // status is the only field rewritten, and result_status keeps the stored
                    // value, which is why the query selects cpr.status twice. CreateListItemView
                    // tests result_status for "completed".
                    if (rows.hasField("completion_date")) {

                        // The time " 00:00:00" is appended to completion_date before the interval
                        // is taken. An interval of 0 replaces status with "Today".
                        int dayInterval = OEDate.getIntervalFromDateTime(rows.getString("completion_date") + " 00:00:00");

                        if (dayInterval == 0)
                            rows.put("status", "Today");
                    }
                    selectedDataList.add(rows);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedDataList;
    }


    public void SetAditionalMenuButton() {
        // The menu fragment is initialised before any AddMenuButton call.
        initMenuFragment();
        AddMenuButton("Search", R.drawable.ic_search_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    showOffscreenSearchLayout("Search by Survey Name", Arrays.asList("name"));
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {

                    closeMenuFragment();
                    // Closes the menu first, then hands PerformAsyncTask a callable that runs
                    // ProfilingService.PerformSyncData and a second one that calls RefreshPage.
                    // Both return null, and failures are printed and logged.
                    PerformAsyncTask(mContext, "Syncing Summary", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            ProfilingService.PerformSyncData(getActivity(), false);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            RefreshPage();
                            return null;
                        }
                    });
                } catch (Exception ex) {

                    ex.printStackTrace();
                    aLog.error(ex);
                }
            }
        });
    }


    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Supplies ResultDB as the database helper the base fragment asks for.
        return new ResultDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // This screen adds no drawer entries.
        return new ArrayList<>();
    }


    @Override
    public View CreateListItemView(View convertView, OEDataRow row) {

        ViewHolder holder;
        try {
            // Recycled views carry their ViewHolder in the tag set below, so the child views are
            // only looked up when a row is first inflated.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.survey_list_item, null);
                holder = new ViewHolder();
                holder.title_txv = (TextView) convertView.findViewById(R.id.listitem_namefield);
                holder.details_txv = (TextView) convertView.findViewById(R.id.listitem_details);
                holder.date_txv = (TextView) convertView.findViewById(R.id.listitem_datefield);
                holder.user_name = (TextView) convertView.findViewById(R.id.user_name);
                holder.tvScore = convertView.findViewById(R.id.tvScore);
                holder.description_txv = (TextView) convertView.findViewById(R.id.listitem_descriptionfield);
                holder.progress_txv = (TextView) convertView.findViewById(R.id.progress_no);
                holder.progress_img = (ImageView) convertView.findViewById(R.id.progress_img);
                holder.progressbar_lyt = (LinearLayout) convertView.findViewById(R.id.progress);
                holder.score_lyt = convertView.findViewById(R.id.score_lyt);
                holder.mobileImg = (ImageView) convertView.findViewById(R.id.mobileImg);
                holder.userImg = (ImageView) convertView.findViewById(R.id.userImg);
                convertView.setTag(holder);
            }

            // Reset on every bind because the row view may be recycled.
            holder.userImg.setVisibility(View.VISIBLE);
            // A new horizontal ProgressBar is built on each bind and later swapped into
            // progressbar_lyt, which is emptied first so it holds one bar.
            ProgressBar mProgress = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);

            int questionnaireId = row.getInt("questionnaire_id");
            QuestionnaireDB db = new QuestionnaireDB(mContext);
            // Loads the questionnaire from the row's own questionnaire_id. This local shadows the
            // field and is also passed to getQuestionsCount.
            OEDataRow questionnaireRow = db.select(questionnaireId);
            holder.description_txv.setText(questionnaireRow.getString("name"));
            // The questionnaire type picks the title. "retailer" or "retailer kyc" shows the
            // retailer name and its mobile, hidden when empty. "distributor" or "distributor
            // audit" shows the distributor name. "assessment" shows user_name. Any other type,
            // such as "survey", shows the customer name and mobile.
            if (row.getString("type").equalsIgnoreCase("retailer") || row.getString("type").equalsIgnoreCase("retailer kyc")) {
                holder.title_txv.setText(row.getString("retailer_name"));

                if (row.hasField("retailer_mobile") && !row.getString("retailer_mobile").equalsIgnoreCase("")) {
                    holder.details_txv.setText(row.getString("retailer_mobile"));
                    holder.mobileImg.setVisibility(View.VISIBLE);
                    holder.details_txv.setVisibility(View.VISIBLE);
                } else {
                    holder.details_txv.setVisibility(View.GONE);
                    holder.mobileImg.setVisibility(View.GONE);
                }
                holder.userImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_retailers));
            } else if (row.getString("type").equalsIgnoreCase("distributor") || row.getString("type").equalsIgnoreCase("distributor audit")) {
                holder.title_txv.setText(row.getString("distributor_name"));
                holder.details_txv.setVisibility(View.GONE);
                holder.mobileImg.setVisibility(View.GONE);
                holder.userImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_distributor));
            } else if (row.getString("type").equalsIgnoreCase("assessment")) {
                holder.title_txv.setText(row.getString("user_name"));
                holder.details_txv.setVisibility(View.GONE);
                holder.mobileImg.setVisibility(View.GONE);
            } else {
                holder.title_txv.setText(row.getString("customer_name"));
                holder.details_txv.setText(row.getString("customer_mobile"));
                holder.mobileImg.setVisibility(View.VISIBLE);
            }


            // The score shows only when above 0, for example "85" becomes "85%". A score of 0
            // hides the score layout.
            if (row.hasField("score") && row.getDouble("score") > 0) {
                holder.score_lyt.setVisibility(View.VISIBLE);
                holder.tvScore.setText(row.getString("score") + "%");
            } else {
                holder.score_lyt.setVisibility(View.GONE);
            }
            if (row.hasField("completion_date"))
                holder.date_txv.setText("" + OEDate.convertToDisplayDate(row.getString("completion_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));

            if (row.hasField("user")) {

                // The user who recorded the result, taken from the rru join.
                holder.user_name.setText(row.getString("user"));
            }

            // The answered count comes from the query, but the total comes from getQuestionsCount
            // for this result's mid rather than from total_count.
            Integer total_completedQuestions = row.getInt("answered_questions");
            int total_questions = BaseRecyclerQuestionnaireFragment.getQuestionsCount(row.getString("mid"), mContext, questionnaireRow);
            int mProgressStatus = 0;
            if (total_questions > 0) {
                // Integer percentage: 7 answered of 10 gives 70, and 1 of 3 gives 33. With no
                // questions the bar stays at 0 and the text reads "0/0 Questions".
                mProgressStatus = (total_completedQuestions * 100) / total_questions;
                mProgress.setProgress(mProgressStatus);
                holder.progress_txv.setText(total_completedQuestions + "/" + total_questions + " Questions");
            } else {
                mProgress.setProgress(0);
                holder.progress_txv.setText("0/0" + " Questions");
            }
            int colorCode = R.color.greenProgress;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20);
            params.weight = 1;
            params.gravity = Gravity.CENTER;
            // A result_status of "completed" shows the tick and green bar whatever the percentage.
            // Otherwise the share decides: below 30 shows a warning with pink text and the red
            // bar, 30 to 99 shows progressing with yellow text and the blue bar, and 100 or more
            // shows the tick and green bar. For example, an incomplete result at 70 turns yellow.
            if (row.hasField("result_status") && row.getString("result_status").equalsIgnoreCase("completed")) {

                holder.progress_img.setImageResource(R.drawable.ic_tick_mark);
                colorCode = R.color.greenProgress;
                mProgress.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar));
            } else if (mProgressStatus < 30) {
                holder.progress_img.setImageResource(R.drawable.ic_warning);
                colorCode = R.color.pinkProgress;
                mProgress.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar_red));
            } else if (mProgressStatus >= 30 && mProgressStatus < 100) {
                holder.progress_img.setImageResource(R.drawable.ic_progressing);
                colorCode = R.color.yellowProgress;
                mProgress.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar_blue));

            } else {
                holder.progress_img.setImageResource(R.drawable.ic_tick_mark);
                colorCode = R.color.greenProgress;
                mProgress.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar));
            }

            mProgress.setProgress(mProgressStatus);
            // The chosen colour also tints the indeterminate drawable, the question count text and
            // the status icon.
            mProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(colorCode), android.graphics.PorterDuff.Mode.SRC_IN);
            holder.progress_txv.setTextColor(getResources().getColor(colorCode));
            holder.progress_img.setColorFilter(getContext().getResources().getColor(colorCode));
            holder.progressbar_lyt.removeAllViews();
            holder.progressbar_lyt.addView(mProgress, params);

        } catch (Exception e) {
            e.printStackTrace();
            // Any binding failure shows the generic alert and returns the view as far as it was
            // filled.
            ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");
        }
        return convertView;
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
     */
    public class ViewHolder {
        TextView date_txv, title_txv, details_txv, description_txv, progress_txv, user_name, tvScore;
        ImageView progress_img, mobileImg, userImg;
        LinearLayout progressbar_lyt, score_lyt;
    }

    @Override
    public void onListViewItemClicked(OEDataRow row) {

        // Writes into the fragment's own arguments bundle, so questionnaire_id travels to
        // SurveyQuestionList along with result_mid and the caller marker.
        bundle.putString("result_mid", row.getString("mid"));
        bundle.putString("called_from_survey_list", "mid");
        scope.main().startChildFragment(new SurveyQuestionList(), bundle, true);
    }

    @Override
    public boolean onListViewItemLongClicked(OEDataRow row) {
        return super.onListViewItemLongClicked(row);
    }

    @Override
    public void raiseSyncFinish(Context context, Intent data) {
        try {
            // Reloads the list after a sync; a failed refresh only shows a short toast.
            RefreshPage();
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Failed to refresh Survey Summary !!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public String setFragmentTitle() {
        return "Survey Summary";
    }

}
