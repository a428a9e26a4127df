/*
 * Shows the survey results of one partner or lead for a single survey type as a tabbed list, each
 * item with a progress bar. onCreateView reads the arguments bundle to pick the partner or lead id
 * and the survey type, sets the screen title and installs a back handler. The base fragment then
 * calls LoadData, which runs one joined SQL query in selectSurveyList and passes the rows to
 * setDataList. CreateListItemView binds each row, choosing labels and icons by questionnaire type
 * and colouring the progress by status and by the share of questions answered. Tapping a row adds
 * the result's mid to the same bundle and opens SurveyQuestionList; the Sync button and
 * sync-finish broadcasts reload the list through RefreshPage.
 */
package com.renroza.salesdiary.profiling;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseRecyclerQuestionnaireFragment;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.influencer.InfluencersDB;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The fields below are filled once in onCreateView and then read by the query, the item binder and
 * the back handler.
 */
public class SurveyList extends BaseTabLayoutFragment {

    public static final String TAG = "SurveyList";
    public static int UpdatedRecords;
    Typeface openSanReg, openSanBold, openSanSemiBold;
    /**
     * retailer_id takes whichever of retailer_id, influencer_id, distributor_id or project_id is
     * in the arguments, and lead_id takes lead_id; an id that is not supplied stays 0, and both
     * feed the partner-or-lead filter in selectSurveyList.
     */
    int retailer_id = 0, distributor_id = 0, lead_id = 0;
    /**
     * Row of the selected partner or lead; it is only read for the fallback title when the type
     * matches none of the known survey types.
     */
    OEDataRow retailerRow = null, distributorRow = null;
    /**
     * Questionnaire type taken from the type argument; it picks the title and is the cpq.type
     * filter of the query, so it must match the stored type text.
     */
    String surveyType = "";
    /**
     * The fragment's arguments object, kept so the back handler and item clicks can reuse it; item
     * clicks write extra keys into it.
     */
    Bundle bundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            bundle = getArguments();
            if (bundle != null) {
                // Keys are tried in this order and only the first one present is used, so a bundle
                // holding both retailer_id and lead_id loads only the retailer.
                if (bundle.containsKey("retailer_id")) {
                    retailer_id = bundle.getInt("retailer_id");
                    retailerRow = new RetailerDB(mContext).select(retailer_id);
                } else if (bundle.containsKey("influencer_id")) {
                    retailer_id = bundle.getInt("influencer_id");
                    retailerRow = new InfluencersDB(mContext).select(retailer_id);
                } else if (bundle.containsKey("distributor_id")) {
                    retailer_id = bundle.getInt("distributor_id");
                    retailerRow = new DistributorDB(mContext).select(retailer_id);
                } else if (bundle.containsKey("project_id")) {
                    retailer_id = bundle.getInt("project_id");
                    retailerRow = new ProjectsDB(mContext).select(retailer_id);
                } else if (bundle.containsKey("lead_id")) {
                    lead_id = bundle.getInt("lead_id");
                    retailerRow = new LeadsDB(mContext).select(lead_id);
                }
                if (bundle.containsKey("type")) {
                    surveyType = bundle.getString("type");
                    // Retailer and retailer kyc take their titles from LabelConfigModel and the
                    // other known types use fixed text. Any other type falls back to the partner's
                    // name plus " Survey", or leaves the title as it was when there is no row or
                    // no name.
                    if (surveyType.equalsIgnoreCase("retailer")) {
                        scope.main().setTitle(LabelConfigModel.MarketIntelligence);
                    } else if (surveyType.equalsIgnoreCase("retailer kyc")) {
                        scope.main().setTitle(LabelConfigModel.RetailerKyc);
                    } else if (surveyType.equalsIgnoreCase("distributor")) {
                        scope.main().setTitle("Market Intelligence");
                    } else if (surveyType.equalsIgnoreCase("distributor kyc")) {
                        scope.main().setTitle("Distributor KYC");
                    } else if (surveyType.equalsIgnoreCase("influencer")) {
                        scope.main().setTitle("Market Intelligence");
                    } else if (surveyType.equalsIgnoreCase("influencer kyc")) {
                        scope.main().setTitle("Influencer KYC");
                    } else if (surveyType.equalsIgnoreCase("project")) {
                        scope.main().setTitle("Market Intelligence");
                    } else if (surveyType.equalsIgnoreCase("project kyc")) {
                        scope.main().setTitle("Project KYC");
                    } else {
                        if (retailerRow != null && retailerRow.hasField("name"))
                            scope.main().setTitle(retailerRow.getString("name") + " Survey");
                    }
                }
            }
            // The fonts are loaded from the app assets on every onCreateView call.
            openSanSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            openSanReg = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
            openSanBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
            // These switches are set before super.onCreateView builds the base tab layout, whose
            // view becomes mView.
            ShowAlldataInSeperateTab(true);
            EnableAsyncPageLoad(false);
            mView = super.onCreateView(inflater, container, savedInstanceState);
            setHasOptionsMenu(false);

            // Replaces the back behaviour for this screen and resets the back handler before
            // navigating away.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (bundle != null && bundle.containsKey("retailer_id")) {
                        scope.main().setOnBackPressed(null, null);
                        // Flag 1 is FragmentManager's inclusive pop, so with a null name the whole
                        // back stack is popped. The retailer actions screen then restarts with the
                        // same bundle, which may by now also hold keys written by item clicks.
                        scope.main().getSupportFragmentManager().popBackStackImmediate(null, 1);
                        scope.main().startChildFragment(new ConfigurableRetailerActionsFragment(), bundle, false);
                    } else {
                        scope.main().setOnBackPressed(null, null);
                        scope.main().startHomeFragment();
                    }
                }
            }, requireActivity());
        } catch (final Exception ex) {
            // Any failure while reading arguments or building the view shows a generic alert, and
            // whatever mView holds is still returned.
            ex.printStackTrace();
            BaseFragment.ShowAlertDialog(getActivity(), "Oops!", "Something went wrong . . ." + "contact support team !");
        }
        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        // The search menu is inflated with its action view hidden; search is offered by the Search
        // button in SetAditionalMenuButton.
        menu.findItem(R.id.menu_base_tab_fragment_search).getActionView().setVisibility(View.GONE);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void RefreshPage() throws Exception {
        // Used by the Sync button and by raiseSyncFinish to rebuild the list.
        LoadDataAndSetupTabs();
    }

    @Override
    public void LoadData() {
        try {
            // selectSurveyList catches its own errors and returns the rows built so far, so
            // setDataList gets a list that may be partial or empty.
            setDataList(selectSurveyList());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs one joined query for the results of the current type that belong to the selected
     * partner or lead, and turns each cursor row into an OEDataRow keyed by the column aliases.
     */
    private List<OEDataRow> selectSurveyList() {
        List<OEDataRow> mainList = new ArrayList<OEDataRow>();
        String query = "";
        OEDataRow coulmnrow;
        List<OEColumn> columnlist;
        try {
            // Escape quotes so the survey type cannot break out of the SQL literal
            String safeSurveyType = String.valueOf(surveyType).replace("'", "''");
            // Yields one row per result (group by cpr.id), newest completion first. The inner join
            // on partner_profiling_answers leaves out a result with no saved answers, and
            // answered_questions counts distinct answered question ids. All partner-side left
            // joins match on cpr.partner_id, so each row carries the name columns of every partner
            // table and CreateListItemView picks the one that fits the type. coalesce turns a null
            // mid into an empty string.
            query = "select  cpr.status,cpr.error_status as error,  cpr.sync_status,  cpr.id, coalesce(cpr.mid,'') as mid,  cpr.customer_name,  cpr.customer_mobile,  cpr.questionnaire_id,  cpr.completion_date,cpr.score, cpr.activity_id,  cpq.name as name, cpq.type as type,   count(distinct(pqqr.question)) as total_count, rr.name as retailer_name, rr.mobile as retailer_mobile, ri.name as influencer_name, ri.mobile as influencer_mobile, rp.name as project_name, rp.mobile as project_mobile, cl.name as lead_name, cl.mobile as lead_mobile, rd.name as distributor_name, ru.user_name as user_name, rru.user_name as user, count(distinct(ppa.question_id)) as answered_questions from crm_profiling_result as cpr inner join crm_profiling_questionnaire as cpq on cpq.id = cpr.questionnaire_id" +
                    " inner join profile_questionnaire_quest_rel as pqqr on pqqr.questionnaire = cpr.questionnaire_id " +
                    " inner join partner_profiling_answers as ppa on ppa.result_id = cpr.id " +
                    " left join res_retailer as rr on rr.id = cpr.partner_id " +
                    " left join res_influencers as ri on ri.id = cpr.partner_id " +
                    " left join res_projects as rp on rp.id = cpr.partner_id " +
                    " left join res_distributor as rd on rd.id = cpr.partner_id " +
                    " left join crm_lead as cl on cl.id = cpr.lead_id " +
                    " left join res_users as ru on ru.partner_id = cpr.partner_id   " +
                    " left join res_users as rru on rru.id = cpr.user_id   " +
                    " where cpq.type = '" + safeSurveyType + "' and (cpr.partner_id = " + retailer_id + " or cpr.lead_id = " + lead_id + ")" +
                    " group by cpr.id having count(distinct(pqqr.question)) > 0 " +
                    " order by cpr.completion_date desc";
            // Names match the aliases in the select list above; each one becomes a key of the row
            // built below.
            columnlist = new ArrayList<OEColumn>();
            columnlist.add(new OEColumn("status", "status", BaseFields.varchar(256)));
            columnlist.add(new OEColumn("error", "error", BaseFields.varchar(256)));
            columnlist.add(new OEColumn("sync_status", "sync_status", BaseFields.varchar(256)));
            columnlist.add(new OEColumn("id", "id", BaseFields.integer()));
            columnlist.add(new OEColumn("mid", "mid", BaseFields.varchar(50)));
            columnlist.add(new OEColumn("customer_name", "customer_name", BaseFields.varchar(256)));
            columnlist.add(new OEColumn("customer_mobile", "customer_mobile", BaseFields.varchar(256)));
            columnlist.add(new OEColumn("questionnaire_id", "questionnaire_id", BaseFields.integer()));
            columnlist.add(new OEColumn("completion_date", "completion_date", BaseFields.datetime()));
            columnlist.add(new OEColumn("score", "score", BaseFields.varchar(50)));
            columnlist.add(new OEColumn("activity_id", "activity_id", BaseFields.integer()));
            columnlist.add(new OEColumn("name", "name", BaseFields.varchar(50)));
            columnlist.add(new OEColumn("type", "type", BaseFields.varchar(50)));
            columnlist.add(new OEColumn("answered_questions", "answered_questions", BaseFields.integer()));
            columnlist.add(new OEColumn("total_count", "total_count", BaseFields.integer()));
            columnlist.add(new OEColumn("retailer_name", "retailer_name", BaseFields.varchar(50)));
            columnlist.add(new OEColumn("retailer_mobile", "retailer_mobile", BaseFields.varchar(50)));
            columnlist.add(new OEColumn("influencer_name", "influencer_name", BaseFields.varchar(50)));
            columnlist.add(new OEColumn("influencer_mobile", "influencer_mobile", BaseFields.varchar(50)));
            columnlist.add(new OEColumn("project_name", "project_name", BaseFields.varchar(50)));
            columnlist.add(new OEColumn("project_mobile", "project_mobile", BaseFields.varchar(50)));
            columnlist.add(new OEColumn("lead_name", "lead_name", BaseFields.varchar(50)));
            columnlist.add(new OEColumn("lead_mobile", "lead_mobile", BaseFields.varchar(50)));
            columnlist.add(new OEColumn("distributor_name", "distributor_name", BaseFields.varchar(50)));
            columnlist.add(new OEColumn("user_name", "user_name", BaseFields.varchar(50)));
            columnlist.add(new OEColumn("user", "user", BaseFields.varchar(50)));

            // moveToFirst returns false for an empty result, which leaves mainList empty.
            Cursor cursor = new QuestionnaireDB(mContext).RawQuery(query);
            if (cursor.moveToFirst()) {
                do {
                    coulmnrow = new OEDataRow();
                    for (OEColumn column : columnlist) {
                        coulmnrow.put(column.getName(), new QuestionnaireDB(mContext).createRowData(column, cursor));
                    }
                    // The total_count from SQL is replaced: the result's questionnaire row and its
                    // mid go to getQuestionsCount, and that value becomes the total used for each
                    // item's progress.
                    OEDataRow questionaaire = new QuestionnaireDB(mContext).select(coulmnrow.getInt("questionnaire_id").intValue());
                    coulmnrow.put("total_count", BaseRecyclerQuestionnaireFragment.getQuestionsCount(coulmnrow.getString("mid"), mContext, questionaaire));
                    mainList.add(coulmnrow);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return mainList;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mainList;
    }

    /**
     * Adds Search and Sync buttons to the base menu fragment; each button closes the menu when
     * used.
     */
    public void SetAditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Search", R.drawable.ic_search_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // Search matches the name field, which holds the questionnaire name aliased
                    // from cpq.name.
                    showOffscreenSearchLayout("Search by Survey Name", Arrays.asList("name"));
                    closeMenuFragment();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    closeMenuFragment();
                    // PerformSyncData runs as the task shown under the "Syncing Summary" title,
                    // and RefreshPage is passed as the second callable to reload the list; errors
                    // are printed and also logged through aLog.
                    BaseFragment.PerformAsyncTask(mContext, "Syncing Summary", new Callable<String>() {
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
                    BaseFragment.aLog.error(ex);
                }

            }
        });
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Tells the base fragment to use ResultDB as its data model, while the rows shown come
        // from the raw query in selectSurveyList.
        return new ResultDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // This screen adds no drawer entries.
        return new ArrayList<DrawerItem>();
    }

    @Override
    public View CreateListItemView(View convertView, OEDataRow row) {
        try {
            ViewHolder holder;
            // A recycled view reuses the holder stored as its tag; otherwise survey_list_item is
            // inflated and its child views are looked up once and cached.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                LayoutInflater viewInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = viewInflater.inflate(R.layout.survey_list_item, null);
                holder = new ViewHolder();
                holder.title_txv = (TextView) convertView.findViewById(R.id.listitem_namefield);
                holder.details_txv = (TextView) convertView.findViewById(R.id.listitem_details);
                holder.date_txv = (TextView) convertView.findViewById(R.id.listitem_datefield);
                holder.user_name = (TextView) convertView.findViewById(R.id.user_name);
                holder.tvScore = (TextView) convertView.findViewById(R.id.tvScore);
                holder.description_txv = (TextView) convertView.findViewById(R.id.listitem_descriptionfield);
                holder.progress_txv = (TextView) convertView.findViewById(R.id.progress_no);
                holder.progress_img = (ImageView) convertView.findViewById(R.id.progress_img);
                holder.progressbar_lyt = (LinearLayout) convertView.findViewById(R.id.progress);
                holder.score_lyt = (LinearLayout) convertView.findViewById(R.id.score_lyt);
                holder.mobileImg = (ImageView) convertView.findViewById(R.id.mobileImg);
                holder.userImg = (ImageView) convertView.findViewById(R.id.userImg);
                convertView.setTag(holder);
            }

            holder.userImg.setVisibility(View.VISIBLE);
            // A new horizontal ProgressBar is made on each bind and swapped in below;
            // progressbar_lyt is cleared first, so only one bar lives in the layout.
            final ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
            // The description shows the questionnaire's name, loaded by questionnaire_id with one
            // lookup per bound row.
            OEDataRow questionaaire = new QuestionnaireDB(mContext).select(row.getInt("questionnaire_id").intValue());
            holder.description_txv.setText(questionaaire.getString("name"));
            // The type, matched case-insensitively, decides which joined name titles the item:
            // retailer_name, influencer_name, project_name, lead_name for both lead and sales
            // lead, or distributor_name. Each type and its kyc variant are handled alike.
            if (row.getString("type").equalsIgnoreCase("retailer") || row.getString("type").equalsIgnoreCase("retailer kyc")) {
                holder.title_txv.setText(row.getString("retailer_name"));
                holder.details_txv.setText(row.getString("name"));
                holder.details_txv.setVisibility(View.VISIBLE);
                holder.mobileImg.setVisibility(View.GONE);
                holder.userImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_retailers));
            } else if (row.getString("type").equalsIgnoreCase("influencer") || row.getString("type").equalsIgnoreCase("influencer kyc")) {
                holder.title_txv.setText(row.getString("influencer_name"));
                holder.details_txv.setText(row.getString("name"));
                holder.details_txv.setVisibility(View.VISIBLE);
                holder.mobileImg.setVisibility(View.GONE);
                holder.userImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_influencer));
            } else if (row.getString("type").equalsIgnoreCase("project") || row.getString("type").equalsIgnoreCase("project kyc")) {
                holder.title_txv.setText(row.getString("project_name"));
                holder.details_txv.setText(row.getString("name"));
                holder.details_txv.setVisibility(View.VISIBLE);
                holder.mobileImg.setVisibility(View.GONE);
                holder.userImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_projects));
            } else if (row.getString("type").equalsIgnoreCase("lead") || row.getString("type").equalsIgnoreCase("lead kyc")) {
                holder.title_txv.setText(row.getString("lead_name"));
                holder.details_txv.setText(row.getString("name"));
                holder.details_txv.setVisibility(View.VISIBLE);
                holder.mobileImg.setVisibility(View.GONE);
                holder.userImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_lead));
            } else if (row.getString("type").equalsIgnoreCase("sales lead") || row.getString("type").equalsIgnoreCase("sales lead kyc")) {
                holder.title_txv.setText(row.getString("lead_name"));
                holder.details_txv.setText(row.getString("name"));
                holder.details_txv.setVisibility(View.VISIBLE);
                holder.mobileImg.setVisibility(View.GONE);
                holder.userImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_lead));
            } else if (row.getString("type").equalsIgnoreCase("distributor") || row.getString("type").equalsIgnoreCase("distributor kyc")) {
                holder.title_txv.setText(row.getString("distributor_name"));
                holder.details_txv.setVisibility(View.GONE);
                holder.mobileImg.setVisibility(View.GONE);
                holder.userImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_distributor));
            } else {
                // For the remaining types, assessment shows the user joined through
                // res_users.partner_id; any other type shows the customer name and mobile with the
                // phone icon.
                if (row.getString("type").equalsIgnoreCase("assessment")) {
                    holder.title_txv.setText(row.getString("user_name"));
                    holder.details_txv.setVisibility(View.GONE);
                    holder.mobileImg.setVisibility(View.GONE);
                } else {
                    holder.title_txv.setText(row.getString("customer_name"));
                    holder.details_txv.setText(row.getString("customer_mobile"));
                    holder.mobileImg.setVisibility(View.VISIBLE);
                }

            }
            // The score block shows only for a positive score, so 85 appears as 85%; a zero score
            // or a missing field hides it.
            if (row.hasField("score") && row.getDouble("score") > 0) {
                holder.score_lyt.setVisibility(View.VISIBLE);
                holder.tvScore.setText(row.getString("score") + "%");
            } else {
                holder.score_lyt.setVisibility(View.GONE);
            }
            if (row.hasField("completion_date")) {
                // completion_date is converted from the Android day format to the display day
                // format.
                holder.date_txv.setText("" + OEDate.convertToDisplayDate(row.getString("completion_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
            }
            if (row.hasField("user")) {
                holder.user_name.setText(row.getString("user"));
            }
            Integer answeredQuestion = row.getInt("answered_questions");
            int totalQuestion = row.getInt("total_count");
            int percentage = 0;
            // For example, 3 answered out of 8 gives 300 / 8 = 37 by integer division. With no
            // questions the bar stays at 0 and the text reads 0/0 Questions.
            if (totalQuestion > 0) {
                // Share of answered questions out of all questions, in percent
                percentage = ((answeredQuestion * 100) / totalQuestion);
                progressBar.setProgress(percentage);
                holder.progress_txv.setText(answeredQuestion + "/" + totalQuestion + " Questions");
            } else {
                progressBar.setProgress(0);
                holder.progress_txv.setText("0" + "/" + "0" + " Questions");
            }
            LinearLayout.LayoutParams progressParam;
            // The bar fills the row's width, is 20 pixels high, and is weighted and centred.
            progressParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20);
            progressParam.weight = 1.0f;
            progressParam.gravity = Gravity.CENTER;
            int progressColor = R.color.greenProgress;
            // Status takes priority over progress: completed or approved always shows the tick and
            // the plain bar. Otherwise, under 30% is red with a warning icon and pink text, 30 to
            // 99% is blue with the progressing icon and yellow text, and 100% or more gets the
            // tick in green.
            if (row.hasField("status") && (row.getString("status").equalsIgnoreCase("completed") ||
                    row.getString("status").equalsIgnoreCase("approved"))) {
                holder.progress_img.setImageResource(R.drawable.ic_tick_mark);
                progressBar.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar));
            } else if (percentage < 30) {
                holder.progress_img.setImageResource(R.drawable.ic_warning);
                progressBar.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar_red));
                progressColor = R.color.pinkProgress;
            } else if (percentage >= 30 && percentage < 100) {
                holder.progress_img.setImageResource(R.drawable.ic_progressing);
                progressBar.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar_blue));
                progressColor = R.color.yellowProgress;
            } else {
                holder.progress_img.setImageResource(R.drawable.ic_tick_mark);
                progressBar.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progressbar));
            }
            progressBar.setProgress(percentage);
            // progressColor tints the indeterminate drawable, the count text and the status icon
            // alike.
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(progressColor), PorterDuff.Mode.SRC_IN);
            holder.progress_txv.setTextColor(getResources().getColor(progressColor));
            holder.progress_img.setColorFilter(getContext().getResources().getColor(progressColor));
            // Clearing first stops a recycled row from stacking up bars from earlier binds.
            holder.progressbar_lyt.removeAllViews();
            holder.progressbar_lyt.addView(progressBar, progressParam);
        } catch (Exception ex) {
            // A bind failure shows an alert and returns the view as far as it was filled.
            ex.printStackTrace();
            BaseFragment.ShowAlertDialog(mContext, "Oops!", "Something went wrong . . ." + "contact support team !");
        }
        return convertView;
    }

    @Override
    public void onListViewItemClicked(OEDataRow row){
        // Writes into the shared arguments bundle, so result_mid and called_from_retailer_page
        // stay there for later clicks and for the back handler's restart of the retailer screen.
        bundle.putString("result_mid", row.getString("mid"));
        bundle.putString("called_from_retailer_page", "mid");
        scope.main().startChildFragment(new SurveyQuestionList(), bundle, true);
    }

    @Override
    public boolean onListViewItemLongClicked(OEDataRow row) {
        return super.onListViewItemLongClicked(row);
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        try {
            // Reloads the list when a sync finishes; a failure only shows a toast.
            RefreshPage();
        } catch (Exception ex) {
            Toast.makeText(getActivity(), "Failed to refresh Survey Summary !!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public String setFragmentTitle() {
        return "Survey Summary";
    }

    /**
     * View Holder Managed Here***
     **/
    public class ViewHolder {
        TextView title_txv, description_txv, details_txv, date_txv, user_name, tvScore;
        TextView progress_txv;
        ImageView progress_img, mobileImg, userImg;
        LinearLayout score_lyt;
        LinearLayout progressbar_lyt;
    }
}
