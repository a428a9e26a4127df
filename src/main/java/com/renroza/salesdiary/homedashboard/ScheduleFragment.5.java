package com.renroza.salesdiary.homedashboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.lead.LeadTeamPage;
import com.renroza.salesdiary.lead.LeadsList;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.profiling.CriteriaDB;
import com.renroza.salesdiary.profiling.QuestionnaireDB;
import com.renroza.salesdiary.profiling.ResultDB;
import com.renroza.salesdiary.salesmanasset.DemoAssetDB;
import com.renroza.salesdiary.salesmanasset.MyAssetList;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetActivityDB;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetMasterLineDB;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetRequestDB;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetRequestList;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.tasks.TasksDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Home dashboard section with cards for salesman assets, assessments, tasks and market
 * intelligence. Each card is filled from the local database and hidden when it has nothing to
 * show.
 */
public class ScheduleFragment extends BaseFragment {
    private Context context;
    private LinearLayout salesman_asset_card;
    LinearLayout profiling_card;
    LinearLayout assessment_card;
    TextView assessment_title, market_intelligence_title;
    TextView txvTodaysDemo, txvAssigned, txvReceived, txvRequested, txvTodaysAction, txvActionPending;
    TextView tvAssigned, tvReceived, my_asset, asset_requested;
    LinearLayout tasks_card, my_asset_lyt, salesman_asset_main_lyt;
    RecyclerView profiling_gridlayout;
    RecyclerView assessment_gridlayout;
    RecyclerView task_gridlayout;

    TasksGridAdapter tasksGridAdapter;
    SurveyGridAdapter surveyGridAdapter, assessmentGridAdapter;

    /**
     * Defaults to true, so attendance is allowed unless this flag is cleared.
     */
    boolean previousVanSaleCompleted = true;

    /**
     * Shows a popup listing lead counts per partner type for user_id. Picking a card opens the
     * matching lead list. calledFrom equal to "team_page", in any letter case, skips the team-lead
     * redirect.
     */
    public static void showLeadTypeSelectionpopup(final Context mContext, int user_id, String calledFrom) {

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View inflatedView = layoutInflater.inflate(R.layout.lead_select_popup, null);

        final PopupWindow popupWindow = new PopupWindow(inflatedView,
                RadioGroup.LayoutParams.MATCH_PARENT,
                RadioGroup.LayoutParams.WRAP_CONTENT);

        CardView influencerCard = (CardView) inflatedView.findViewById(R.id.influencerCard);
        CardView retailerCard = (CardView) inflatedView.findViewById(R.id.retailerCard);
        CardView projectCard = (CardView) inflatedView.findViewById(R.id.projectCard);
        CardView supplierCard = (CardView) inflatedView.findViewById(R.id.supplierCard);

        TextView influencerText = (TextView) inflatedView.findViewById(R.id.influencerTV);
        TextView retailerText = (TextView) inflatedView.findViewById(R.id.retailerTV);
        TextView projectText = (TextView) inflatedView.findViewById(R.id.projectTV);
        TextView supplierText = (TextView) inflatedView.findViewById(R.id.supplierTV);

        int influencer = 0, retailer = 0, project = 0, supplier = 0;

        // Lead count per partner type, keyed by the type name
        OEDataRow row = new OEDataRow();

        try {
            LeadsDB leadsDB = new LeadsDB(mContext);
            // count(rpt.type) skips nulls, so leads whose partner type has no match form a group
            // counted as 0. Only active leads of the given user whose type is not 'sale' are
            // counted.
            @SuppressLint("Recycle") Cursor countCursor = leadsDB.RawQuery("select rpt.type, count(rpt.type) from crm_lead cl left join res_partner_type rpt on rpt.id = cl.partner_type_id " +
                    "where cl.type is not 'sale' and cl.active = 'true' and cl.user_id = " + user_id + " group by rpt.type");
            if (countCursor.moveToFirst()) {
                do {
                    row.put(countCursor.getString(0), countCursor.getString(1));
                } while (countCursor.moveToNext());
            }
            countCursor.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // A card is shown only when at least one lead of that partner type exists. Otherwise it is
        // hidden, and its label still shows 0.
        if (row.hasField("influencer")) {
            influencer = row.getInt("influencer");
            influencerCard.setVisibility(View.VISIBLE);
        } else {
            influencerCard.setVisibility(View.GONE);
        }

        if (row.hasField("project")) {
            project = row.getInt("project");
            projectCard.setVisibility(View.VISIBLE);
        } else {
            projectCard.setVisibility(View.GONE);
        }

        if (row.hasField("retailer")) {
            retailer = row.getInt("retailer");
            retailerCard.setVisibility(View.VISIBLE);
        } else {
            retailerCard.setVisibility(View.GONE);
        }

        if (row.hasField("supplier")) {
            supplier = row.getInt("supplier");
            supplierCard.setVisibility(View.VISIBLE);
        } else {
            supplierCard.setVisibility(View.GONE);
        }

        influencerText.setText("Influencer Lead (" + influencer + ")");
        projectText.setText("Project Lead (" + project + ")");
        supplierText.setText("Supplier Lead (" + supplier + ")");
        retailerText.setText(LabelConfigModel.Retailer + " Lead (" + retailer + ")");

        influencerCard.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                try {
                    // When opened from anywhere but the team page, a team lead is sent to
                    // LeadTeamPage and the chosen partner type is not passed on. Everyone else,
                    // and any caller from the team page, gets LeadsList filtered by partner type
                    // and user_id.
                    if (!calledFrom.equalsIgnoreCase("team_page")) {
                        if (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
                            Bundle args1 = new Bundle();
                            new AppScope(mContext).main().startChildFragment(new LeadTeamPage(), args1, true);
                        } else {
                            Bundle args = new Bundle();
                            args.putString("partner_filter", "influencer");
                            args.putInt("user_id", user_id);

                            new AppScope(mContext).main().startChildFragment(new LeadsList(), args, true);
                            popupWindow.dismiss();
                        }
                    } else {
                        Bundle args = new Bundle();
                        args.putString("partner_filter", "influencer");
                        args.putInt("user_id", user_id);

                        new AppScope(mContext).main().startChildFragment(new LeadsList(), args, true);
                        popupWindow.dismiss();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });

        retailerCard.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                if (!calledFrom.equalsIgnoreCase("team_page")) {
                    if (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
                        Bundle args1 = new Bundle();
                        new AppScope(mContext).main().startChildFragment(new LeadTeamPage(), args1, true);
                    } else {
                        Bundle args = new Bundle();
                        args.putString("partner_filter", "retailer");
                        args.putInt("user_id", user_id);

                        new AppScope(mContext).main().startChildFragment(new LeadsList(), args, true);
                        popupWindow.dismiss();
                    }
                } else {
                    Bundle args = new Bundle();
                    args.putString("partner_filter", "retailer");
                    args.putInt("user_id", user_id);

                    new AppScope(mContext).main().startChildFragment(new LeadsList(), args, true);
                    popupWindow.dismiss();
                }
            }
        });

        projectCard.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                if (!calledFrom.equalsIgnoreCase("team_page")) {
                    if (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
                        Bundle args1 = new Bundle();
                        new AppScope(mContext).main().startChildFragment(new LeadTeamPage(), args1, true);
                    } else {
                        Bundle args = new Bundle();
                        args.putString("partner_filter", "project");
                        args.putInt("user_id", user_id);

                        new AppScope(mContext).main().startChildFragment(new LeadsList(), args, true);
                        popupWindow.dismiss();
                    }
                } else {
                    Bundle args = new Bundle();
                    args.putString("partner_filter", "project");
                    args.putInt("user_id", user_id);

                    new AppScope(mContext).main().startChildFragment(new LeadsList(), args, true);
                    popupWindow.dismiss();
                }
            }
        });

        supplierCard.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                if (!calledFrom.equalsIgnoreCase("team_page")) {
                    if (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
                        Bundle args1 = new Bundle();
                        new AppScope(mContext).main().startChildFragment(new LeadTeamPage(), args1, true);
                    } else {
                        Bundle args = new Bundle();
                        args.putString("partner_filter", "supplier");
                        args.putInt("user_id", user_id);

                        new AppScope(mContext).main().startChildFragment(new LeadsList(), args, true);
                        popupWindow.dismiss();
                    }
                } else {
                    Bundle args = new Bundle();
                    args.putString("partner_filter", "supplier");
                    args.putInt("user_id", user_id);

                    new AppScope(mContext).main().startChildFragment(new LeadsList(), args, true);
                    popupWindow.dismiss();
                }
            }
        });

        // A focusable popup receives key events, so the Back key dismisses it and triggers the
        // un-dimming listener.
        popupWindow.setFocusable(true);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Dim the main frame while the popup is shown
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);

        // The popup is shown from a posted Runnable so it runs after the drawer layout is attached
        // and has a window token. showAtLocation fails without one.
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }

        });


    }

    /**
     * Marking attendance is refused while a previous van sale is still open.
     */
    private void attendanceClick() throws Exception {
        if (!previousVanSaleCompleted) {
            ShowAlertDialog(mContext, "Oops!!", "Please Complete previous Vansale.");
        } else {
            HrAttendanceDB.showBeatMarkAttendancePopup(mContext);
        }
    }

    /**
     * Fills the salesman asset card. Counts are the number of matching rows, shown as text.
     */
    private void loadSalesmanAsset() throws Exception {
        @SuppressLint("WrongConstant") Typeface myTypefaceBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
        @SuppressLint("WrongConstant") Typeface myTypefaceMedium = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");

        SalesmanAssetRequestDB salesmanAssetRequestDB = new SalesmanAssetRequestDB(context);

        int requested = salesmanAssetRequestDB.selectRaw("status = 'Requested' and salesman_id = " + OEUser.current(context).getUserId()).size();
        txvRequested.setText("" + requested);

        // The team-lead layout is used only when the manage-team module is installed and the
        // current user leads a team.
        if (ModulesConfig.IsInstalled("module_manage_team", getActivity()) &&
                new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(getActivity()).getUserId())) {
            tvReceived.setText("Assigned : ");
            int received = salesmanAssetRequestDB.selectRaw("status = 'Assigned' and assigned_by = " + OEUser.current(context).getUserId()).size();
            txvReceived.setText("" + received);
            tvAssigned.setText("Pending Assign : ");
            // For a team lead, the two counters change meaning. "Received" now shows requests this
            // user has assigned. "Assigned" shows requests still in Requested status from other
            // team members.
            int assigned = salesmanAssetRequestDB.selectRaw("status = 'Requested' and salesman_id != " + OEUser.current(context).getUserId() + " and salesman_id in (" + new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") + ") ").size();
            txvAssigned.setText("" + assigned);
        } else {
            int assigned = salesmanAssetRequestDB.selectRaw("status = 'Assigned' and salesman_id = " + OEUser.current(context).getUserId()).size();
            txvAssigned.setText("" + assigned);
            int received = salesmanAssetRequestDB.selectRaw("status = 'Received' and salesman_id = " + OEUser.current(context).getUserId()).size();
            txvReceived.setText("" + received);
        }

        // The member list is turned into an SQL IN list by stripping the brackets from
        // List.toString(), e.g. [3, 7] becomes "3, 7". The same conversion is used by the counts
        // below.
        int myAssets = new SalesmanAssetMasterLineDB(context).selectRaw("status = 'Received' and salesman_id in (" + new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") + ") ").size();
        my_asset.setText("" + myAssets);

        int assetRequested = salesmanAssetRequestDB.selectRaw("status not in ('Cancelled','Rejected') and salesman_id in (" + new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") + ") ").size();
        asset_requested.setText("" + assetRequested);

        // Today's actions and demos come from rows dated today across all team members.
        int todaysAction = new SalesmanAssetActivityDB(context).selectRaw("strftime('%Y-%m-%d',activity_date) ='" + OEDate.getDay() + "' and salesman_id in (" + new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") + ") ").size();
        txvTodaysAction.setText("" + todaysAction);

        int todaysDemo = new DemoAssetDB(context).selectRaw(" strftime('%Y-%m-%d',start_time) ='" + OEDate.getLocalDay() + "' and salesman_id in (" + new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") + ") ").size();
        txvTodaysDemo.setText("" + todaysDemo);

        // Pending means an active asset line whose next activity date is strictly before today. A
        // line due today is not counted.
        int complaintPending = new SalesmanAssetMasterLineDB(getActivity()).selectRaw("active = 'true' and  strftime('%Y-%m-%d',next_activity_date) <'" + OEDate.getDay() + "' and salesman_id in (" + new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") + ") ").size();
        txvActionPending.setText("" + complaintPending);

        salesman_asset_card.setVisibility(View.VISIBLE);
        salesman_asset_main_lyt.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                new AppScope(ScheduleFragment.this.mContext).main().startChildFragment(new SalesmanAssetRequestList(), null, true);
            }
        });
        my_asset_lyt.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                new AppScope(ScheduleFragment.this.mContext).main().startChildFragment(new MyAssetList(), null, true);
            }
        });

    }

    private void loadAssessment() throws Exception {
        assessment_title.setText(LabelConfigModel.Assessment);
        assessment_card.setVisibility(View.VISIBLE);

        ResTerritoryDB resTerritoryDB = new ResTerritoryDB(mContext);
        List<Integer> territory_id = resTerritoryDB.getMyTerritoryIDs();

        // An assessment is shown when it is active, not at retailer, and its end date is today or
        // later. It must also be global or mapped to one of the user's territories. Criteria rows
        // then narrow this list further.
        List<OEDataRow> rows = new QuestionnaireDB(mContext).selectRaw(" survey_at_retailer = 'false' and  active = 'true' AND type = 'assessment' and strftime('%Y-%m-%d',end_date) >= '" + OEDate.getDay() + "' and " +
                "(global_survey = 'true' or id in (select questionnaire_id from questionnaire_mapping where territory_id in (" + territory_id.toString().replace("[", "").replace("]", "") + ")))");

        // Questionnaires whose criteria exclude the current user
        List<OEDataRow> removeRows = new ArrayList<>();
        for (OEDataRow row : rows) {
           List<OEDataRow> criteriaRows = new CriteriaDB(context).selectRaw("questionnaire_id = " + row.getInt("id"));
            // A questionnaire with no criteria rows is kept for every user.
            if (criteriaRows.size() > 0) {
                OEDataRow resUsers = new ResUsersDB(context).select(OEUser.current(context).getUserId());
                for (OEDataRow dataRow : criteriaRows) {
                    if (dataRow.hasField("type")) {
                        if (dataRow.getString("type").equals("Role")) {
                            // This lookup matches any Role criterion of the questionnaire, so
                            // several Role criteria act as alternatives. The questionnaire is
                            // dropped only when none of them equals the user's role_id.
                            if (new CriteriaDB(context).selectRaw("questionnaire_id = " + row.getInt("id") + " and type = 'Role' and value = " + resUsers.getM2ORecord("role_id").getID()).size() == 0) {
                                // The break stops checking further criteria once the row is
                                // marked, so a questionnaire is never queued for removal twice.
                                removeRows.add(row);
                                break;
                            }
                        } else if (dataRow.getString("type").equals("New User")) {
                            // Threshold separating new from established users. It falls back to 1
                            // when ApplicationDB has no row or the row lacks new_days.
                            int not_new_days = 1;
                            List<OEDataRow> rowList = new ApplicationDB(mContext).select();
                            if (rowList.size() > 0 && rowList.get(0).hasField("new_days")) {
                                not_new_days = rowList.get(0).getInt("new_days");
                            }
                            // A "New User" criterion with value true keeps the questionnaire only
                            // for users whose account age, as measured by getIntervalFromDateTime,
                            // is below new_days. With value false it keeps it only for users at or
                            // above new_days. For example, with new_days 7 and an age of 3, value
                            // true keeps the questionnaire and value false drops it. If the user
                            // row has no create_date, this criterion never drops anything.
                            if (resUsers != null && dataRow.getBoolean("value") && resUsers.hasField("create_date")) {
                                if (OEDate.getIntervalFromDateTime(resUsers.getString("create_date")) >= not_new_days) {
                                    removeRows.add(row);
                                    break;
                                }
                            } else if (resUsers != null && !dataRow.getBoolean("value") && resUsers.hasField("create_date")) {
                                if (OEDate.getIntervalFromDateTime(resUsers.getString("create_date")) < not_new_days) {
                                    removeRows.add(row);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Removal happens after the scan because removing from rows inside the for-each over rows
        // would throw ConcurrentModificationException.
        for (OEDataRow row : removeRows) {
            rows.remove(row);
        }

        assessmentGridAdapter = new SurveyGridAdapter(getActivity(), rows, true);

        assessment_gridlayout.setAdapter(assessmentGridAdapter);
        assessment_gridlayout.setLayoutManager(new GridLayoutManager(context, 2));
        assessment_gridlayout.setHasFixedSize(false);
        assessment_gridlayout.setNestedScrollingEnabled(false);

        assessmentGridAdapter.notifyDataSetChanged();
        assessmentGridAdapter.setData(rows);
        // The card is made visible at the start and hidden again only when no assessment survives
        // the filtering.
        if (rows.size() == 0) {
            assessment_card.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the task card with per-type counts for today. The card is hidden when the query
     * returns no rows.
     */
    private void loadTasks() throws Exception {
        tasks_card.setVisibility(View.VISIBLE);

        List<OEDataRow> rows = new ArrayList<>();

        // One row per task type for the local day. A line's date range is its own start and end
        // dates, or the task's dates when the line's value is the text 'null'. taskCount counts
        // lines whose range covers today, and completed and rejected are the subsets with that
        // status. activityCount counts task_activity rows dated today. Only tasks whose own range
        // covers today are included, and lines with partner_type 'user' are excluded.
        String query = "select tt.id, tt.name,  sum(case WHEN strftime('%Y-%m-%d',(case when tl.end_date ='null' then t.end_date else tl.end_date end)) >= '" + OEDate.getLocalDay()
                + "' and strftime('%Y-%m-%d',(case when tl.start_date ='null' then t.start_date else tl.start_date end)) <= '" +
                OEDate.getLocalDay() + "' then 1 else 0 end ) as taskCount,  count(ta.id) as activityCount,  sum(case WHEN strftime('%Y-%m-%d',(case when tl.end_date ='null' then t.end_date else tl.end_date end)) >= '"
                + OEDate.getLocalDay() + "' and strftime('%Y-%m-%d',(case when tl.start_date ='null' then t.start_date else tl.start_date end)) <= '"
                + OEDate.getLocalDay() + "' and tl.status='completed' then 1 else 0 end ) as completed,  sum(case WHEN strftime('%Y-%m-%d',(case when tl.end_date ='null' then t.end_date else tl.end_date end)) >= '"
                + OEDate.getLocalDay() + "' and strftime('%Y-%m-%d',(case when tl.start_date ='null' then t.start_date else tl.start_date end)) <= '"
                + OEDate.getLocalDay() + "' and tl.status='rejected' then 1 else 0 end ) as rejected from task_line tl  Left join task t on t.id = tl.task_id   LEFT join task_type tt on tt.id = t.type_id  left join task_activity ta on tl.id = ta.task_line_id and strftime('%Y-%m-%d',ta.date) = '"
                + OEDate.getLocalDay() + "'  where tl.partner_type != 'user' and strftime('%Y-%m-%d',t.end_date) >= '"
                + OEDate.getLocalDay() + "'  and strftime('%Y-%m-%d',t.start_date) <= '" + OEDate.getLocalDay() + "' group by tt.id,tt.name";

        Cursor countCursor = new TasksDB(mContext).RawQuery(query);

        // Column names in the order of the query's result columns
        List<OEColumn> cols = new ArrayList<>();
        cols.add(new OEColumn("id", "Task ID", BaseFields.varchar(128)));
        cols.add(new OEColumn("name", "Name", BaseFields.varchar(128)));
        cols.add(new OEColumn("taskCount", "taskCount", BaseFields.varchar(128)));
        cols.add(new OEColumn("activityCount", "Activity Count", BaseFields.varchar(128)));
        cols.add(new OEColumn("completed", "completed", BaseFields.varchar(128)));
        cols.add(new OEColumn("rejected", "Rejected", BaseFields.varchar(128)));

        if (countCursor.moveToFirst()) {
            do {
                OEDataRow row = new OEDataRow();
                int i = 0;
                for (OEColumn col : cols) {
                    // Values are read by position, so the order of cols must match the SELECT list
                    // exactly. Reordering or adding a query column without changing cols shifts
                    // every value to the wrong key. All values, counts included, are stored as
                    // strings.
                    row.put(col.getName(), countCursor.getString(i));
                    i++;
                }
                rows.add(row);
            } while (countCursor.moveToNext());
        }
        countCursor.close();

        tasksGridAdapter = new TasksGridAdapter(getActivity(), rows);

        task_gridlayout.setAdapter(tasksGridAdapter);
        task_gridlayout.setLayoutManager(new GridLayoutManager(context, 2));
        task_gridlayout.setHasFixedSize(false);
        task_gridlayout.setNestedScrollingEnabled(false);

        tasksGridAdapter.notifyDataSetChanged();
        tasksGridAdapter.setData(rows);
        // The card is shown first and hidden only after an empty result, so a failed query leaves
        // it visible.
        if (rows.size() == 0) {
            tasks_card.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the market intelligence card with active retailer questionnaires whose end date is
     * today or later.
     */
    private void loadRetailerProfiling() throws Exception {
        profiling_card.setVisibility(View.VISIBLE);
        market_intelligence_title.setText(LabelConfigModel.MarketIntelligence);

        List<OEDataRow> rows = new QuestionnaireDB(context).selectRaw("active = 'true' and type = 'retailer' and strftime('%Y-%m-%d',end_date) >= '" + OEDate.getDay() + "'");
        List<OEDataRow> removeRows = new ArrayList<>();

        // Questionnaires without a result completed today are dropped
        for (OEDataRow row : rows) {
           int result = new ResultDB(mContext).selectRaw("strftime('%Y-%m-%d',completion_date) ='" + OEDate.getLocalDay() + "' and questionnaire_id = " + row.getInt("id")).size();
            if (result == 0) {
                removeRows.add(row);
            }
        }

        if (removeRows.size() > 0) {
            for (OEDataRow row : removeRows) {
                rows.remove(row);
            }
        }
        surveyGridAdapter = new SurveyGridAdapter(getActivity(), rows, false);

        profiling_gridlayout.setAdapter(surveyGridAdapter);
        profiling_gridlayout.setLayoutManager(new GridLayoutManager(context, 2));
        profiling_gridlayout.setHasFixedSize(false);
        profiling_gridlayout.setNestedScrollingEnabled(false);

        surveyGridAdapter.notifyDataSetChanged();
        surveyGridAdapter.setData(rows);
        if (rows.size() == 0) {
            profiling_card.setVisibility(View.GONE);
        }
    }
}
