/*
 * Shows a lead summary for the signed-in user in a header block and one summary row per team
 * member in a list, switching between sale and non-sale views by the "lead_type" argument.
 * onCreateView binds the views and calls loadData. loadData reads the current month period's start
 * date, has loadManagerData fill the header, then runs the per-member SQL and hands the rows to
 * LeadsTeamViewAdapter. Tapping the header data or a list row opens LeadsList for that user, or a
 * lead type popup when that user has active non-sale leads. The Sync menu button and
 * raiseSyncFinish both rerun loadData, so every refresh rebuilds both the header and the list from
 * the database.
 */
package com.renroza.salesdiary.lead;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.expensetracker.ExpenseUserMappingDB;
import com.renroza.salesdiary.homedashboard.ScheduleFragment;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class LeadTeamPage extends BaseFragment {

    View mView;
    LeadsTeamViewAdapter leadsTeamViewAdapter;
    ListView leadTeamListView;
    /**
     * Header counters and value labels; saleOverdue, saleUV, totalTV, wonTV, lostTV, newTV and
     * completedPer are looked up only inside loadManagerData, the rest both in onCreateView and
     * again there.
     */
    TextView totalCount, visitedCount, plannedCount, unplannedCount, overdueCount, totalValueTV,
            wonValueTV, alertValueTV, lostValueTV,userName,completedPer,lostTV,wonTV,newTV,totalTV,
            saleOverdue,saleUV;
    LinearLayout dataLayout;
    RelativeLayout topLayout;
    /**
     * Empty unless the arguments carry "lead_type"; any value other than "sale" (compared
     * case-insensitively) takes the non-sale path in every branch of this class.
     */
    String lead_type="";
    Bundle bundle;
    LinearLayout leadData,saleLeadData;


    /**
     * Set by loadData before any query runs; monthStartDate is spliced into both SQL strings as
     * the lower bound for lead creation dates.
     */
    OEDataRow monthRow;
    String monthStartDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.lead_team_view, container, false);

        bundle = getArguments();
        // Without the key, lead_type keeps its "" default, so the page shows non-sale data and the
        // title falls back to LabelConfigModel.Leads.
        if (bundle.containsKey("lead_type")) {
            lead_type = bundle.getString("lead_type");
        }

        // Only one of these two blocks is visible at a time; loadManagerData picks which from
        // lead_type.
        leadData=(LinearLayout)mView.findViewById(R.id.leadData);
        saleLeadData=(LinearLayout)mView.findViewById(R.id.saleLeadData);

        dataLayout = (LinearLayout) mView.findViewById(R.id.dataLayout);
        topLayout=(RelativeLayout)mView.findViewById(R.id.topLayout);

        // Opens the current user's own leads
        dataLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                Bundle bundle=new Bundle();
                // The header always belongs to the signed-in user, so its id is what the leads
                // list is opened for.
                bundle.putInt("user_id",OEUser.current(mContext).getUserId());
                // Sale mode skips the popup check and opens LeadsList straight away with lead_type
                // "sale".
                if(lead_type.equalsIgnoreCase("sale"))
                {
                    bundle.putString("lead_type","sale");
                    new AppScope(mContext).main().startChildFragment(new LeadsList(),bundle,true);
                }
                else
                {
                    try {
                       // Counts the user's active leads whose type is not 'sale'; any match shows
                       // the lead type popup instead of opening the list directly.
                       if( new LeadsDB(mContext).selectRaw("user_id = " +
                            OEUser.current(mContext).getUserId() + " and active = 'true' and type is not 'sale'").size() > 0) {
                           ScheduleFragment.showLeadTypeSelectionpopup(mContext,OEUser.
                                   current(getActivity()).getUserId(),"team_page");
                       }
                       else {
                        // With no active non-sale leads the list is opened with type "lead" and no
                        // popup; the item click in loadData follows the same rule for other users.
                        bundle.putString("type", "lead");
                        new AppScope(mContext).main().startChildFragment(new LeadsList(), bundle, true);
                    }
                    }catch (Exception e){
                        throw new RuntimeException(e);
                    }

                }

            }
        });

        // These lookups must come before loadData, because loadManagerData writes into userName
        // and the counter views during the same call.
        leadTeamListView = (ListView) mView.findViewById(R.id.leadTeamListView);
        userName = (TextView) mView.findViewById(R.id.userName);
        totalCount = (TextView) mView.findViewById(R.id.totalCount);
        visitedCount = (TextView) mView.findViewById(R.id.visitedCount);
        plannedCount = (TextView) mView.findViewById(R.id.plannedCount);
        unplannedCount = (TextView) mView.findViewById(R.id.unplannedCount);
        overdueCount = (TextView) mView.findViewById(R.id.overdueCount);
        totalValueTV = (TextView) mView.findViewById(R.id.totalValue);
        wonValueTV = (TextView) mView.findViewById(R.id.wonValue);
        alertValueTV = (TextView) mView.findViewById(R.id.newValue);
        lostValueTV = (TextView) mView.findViewById(R.id.lostValue);


        // Fills the header and the team list before the view is returned, so the first frame
        // already shows data.
        loadData();
        setHasOptionsMenu(true);
        // Runs after setHasOptionsMenu so the extra Sync button joins the menu this fragment now
        // reports.
        SetAdditionalMenuButton();
        return mView;
    }


    private void SetAdditionalMenuButton() {

        // Prepares the menu fragment that AddMenuButton adds to and that closeMenuFragment later
        // dismisses.
        initMenuFragment();

        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // The first callable runs LeadsDB.PerformSyncData and the second calls
                    // loadData, so the header and list are rebuilt from the freshly synced rows.
                    PerformAsyncTask(getActivity(), "Syncing " + LabelConfigModel.Leads + "" +
                            " . . .", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            LeadsDB.PerformSyncData(mContext);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            loadData();
                            return null;
                        }
                    });
                } catch (Exception e) {
                    // A failure to start the task is only logged; the menu is still closed below.
                    aLog.error(e);
                }
                // Runs right after the task is started, not after the sync ends, so the menu
                // closes at once.
                closeMenuFragment();
            }
        });


    }

    // Switches the stored display type between "user" and "date" and reloads
    private void toggleData()
    {
        SharedPreferences preferences = mContext.getSharedPreferences("com.renroza.salesdiary", mContext.MODE_PRIVATE);
        try
        {

            String  displayType = "user";
            // A missing key counts as "user", so the first toggle on a fresh install stores
            // "date".
            if(preferences.contains("expense_display_type"))
            {
                displayType = preferences.getString("expense_display_type", "user");
            }

            SharedPreferences.Editor editor = preferences.edit();

            // Flips the stored value: "user" becomes "date", and anything else, including "date",
            // becomes "user".
            if (displayType.equalsIgnoreCase("user"))
            {
                editor.putString("expense_display_type", "date");
            }
            else {
                editor.putString("expense_display_type", "user");
            }

            // commit writes synchronously, so the new value is already stored when loadData runs
            // on the next line.
            editor.commit();
            loadData();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        // The title is "Sale Leads" only when the arguments exist and carry "lead_type" equal to
        // "sale" in any case; every other case uses the configurable Leads label.
        if(bundle != null) {
            if(bundle.containsKey("lead_type") && bundle.getString("lead_type").equalsIgnoreCase("sale")) {
                return  "Sale Leads";
            }else {
                return LabelConfigModel.Leads;
            }
        }else {
            return LabelConfigModel.Leads;
        }
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public void raiseSyncFinish(Context context, Intent data) {
        // Calls the base handling first, then rebuilds the header and team list from the synced
        // data.
        super.raiseSyncFinish(context, data);
        loadData();
    }

    public void loadData() {
        try {

            // Looks up the current month period row by id and keeps its start_date for the date
            // filters in both queries.
            monthRow = new JcPeriodDB(mContext).select(JcPeriodDB.getMonthPeriodId(mContext));
            monthStartDate = monthRow.getString("start_date");

            // Must run after monthStartDate is set, because the header query embeds that value.
            loadManagerData();

            String member_ids = "";
            ExpenseUserMappingDB userMappingDB = new ExpenseUserMappingDB(mContext);
            for (OEDataRow row: userMappingDB.select())
            {
                if(row.hasField("user_id"))
                    member_ids =member_ids + row.getM2ORecord("user_id").getValue()+",";
            }

            // Per-member lead summary: A = non-sale leads, B = sale leads (C = sale visit counts)
            String sql = "select ru.user_name as user_name , id as user_id, coalesce(A.total_count,0) as total_count," +
                    "  coalesce(A.visited,0) as visited, coalesce(A.overdue,0) as overdue, coalesce(A.planned,0) as planned," +
                    " coalesce(A.uv,0) as uv, coalesce(B.new,0) as new, coalesce(B.won,0) as won, coalesce(B.lost,0) as lost," +
                    "  coalesce(A.probability, 0) as partner_probability," +
                    "  coalesce(B.probability, 0) as sl_probability," +
                    "  coalesce(B.newCount, 0) as newCount," +
                    "  coalesce(B.wonCount, 0) as wonCount," +
                    "  coalesce(B.lostCount, 0) as lostCount," +
                    "  coalesce(B.total_count, 0) as slCount," +
                    "  coalesce(B.sl_overdue, 0) as sl_overdue," +
                    "  coalesce(B.sl_uv, 0) as sl_uv " +
                    " from res_users ru " +
                    " LEFT join ( " +
                    " select cl.user_id, count(distinct(cl.id)) as total_count, " +
                    " coalesce(avg(CASE WHEN cs.type not in ('won','lost') THEN cl.probability END),0) as probability, " +
                    "    COUNT(DISTINCT CASE WHEN strftime('%Y-%m-%d',cl.create_date) > '"+ monthStartDate +"' and pv.state = 'completed' THEN pv.lead_id END) AS visited, " +
                    "    COUNT(DISTINCT CASE WHEN strftime('%Y-%m-%d',cl.create_date) > '"+ monthStartDate +"' and pv.state <> 'completed' AND strftime('%Y-%m-%d', planned_time) < '" + OEDate.getLocalDay() + "' THEN pv.lead_id END) AS overdue, " +
                    "    COUNT(DISTINCT CASE WHEN strftime('%Y-%m-%d',cl.create_date) > '"+ monthStartDate +"' and pv.state <> 'completed' AND strftime('%Y-%m-%d', planned_time) > '" + OEDate.getLocalDay() + "' THEN pv.lead_id END) AS planned, " +
                    "    COUNT(DISTINCT CASE WHEN strftime('%Y-%m-%d',cl.create_date) > '"+ monthStartDate +"' and pv.uv = 'true' THEN pv.lead_id END) AS uv " +
                    " from crm_lead cl  " +
                    " left join crm_stage cs on cl.stage_id = cs.id  " +
                    " left join partner_visits pv on pv.lead_id = cl.id " +
                    " where cl.type is not 'sale' group by cl.user_id " +
                    " ) A on A.user_id = ru.id " +
                    " LEFT join ( select cl.user_id, count(distinct(cl.id)) as total_count, " +
                    "  sum(CASE WHEN cs.type = 'alert' THEN  cl.planned_revenue ELSE 0 END) as new , " +
                    "  count (Distinct(CASE WHEN cs.type = 'alert' THEN  cl.id ELSE null END)) as newCount , " +
                    " sum(CASE WHEN cs.type = 'won' THEN  cl.planned_revenue ELSE 0 END) as won , " +
                    " count (Distinct(CASE WHEN cs.type = 'won' THEN  cl.id ELSE null END)) as wonCount , " +
                    " sum(CASE WHEN cs.type = 'lost' THEN  cl.planned_revenue ELSE 0 END) as lost, " +
                    "  count (Distinct(CASE WHEN cs.type = 'lost' THEN  cl.id ELSE null END)) as lostCount, " +
                    "  coalesce(avg(CASE WHEN cs.type not in ('won','lost') THEN cl.probability END),0) as probability," +
                    " C.sl_overdue as sl_overdue, C.sl_uv as sl_uv " +
                    " from crm_lead cl  " +
                    " left join crm_stage cs on cl.stage_id = cs.id  " +
                    " left join ( " +
                    "   SELECT "+
                    "       cl.user_id, COUNT(DISTINCT CASE WHEN strftime('%Y-%m-%d',cl.create_date) > '"+ monthStartDate +"' and pv.state <> 'completed' AND strftime('%Y-%m-%d', planned_time) < '" + OEDate.getLocalDay() + "' THEN pv.lead_id END) AS sl_overdue, "+
                    "   COUNT(DISTINCT CASE WHEN strftime('%Y-%m-%d',cl.create_date) > '"+ monthStartDate +"' and pv.uv = 'true' THEN pv.lead_id END) AS sl_uv"+
                    "   from "+
                    "      crm_lead cl "+
                    "       left join partner_visits pv on pv.lead_id = cl.id  "+
                    "       where cl.type = 'sale' group by cl.user_id "+
                    " ) C on C.user_id = cl.user_id "+
                    " where cl.type = 'sale' group by cl.user_id " +
                    " ) B on B.user_id = ru.id " +
                    " where ru.id in (" + new ResUsersDB(mContext).getMembersList().toString().replace("[", "")
                    .replace("]","") + ")" +
                    " and ru.active = 'true'";
            // A holds per-user counts for non-sale leads and B for sale leads; the outer LEFT
            // JOINs with coalesce give members who have no leads a row of zeros. getMembersList()
            // is turned into the IN list by stripping the brackets from its string form, so a list
            // printing as [3, 7] becomes ru.id in (3, 7). Dates are compared as 'YYYY-MM-DD' text
            // with strict > and <, so a lead created on monthStartDate itself is not counted, and
            // a visit planned for today is neither overdue nor planned.
            Cursor cr = new LeadsDB(mContext).RawQuery(sql);
            List<OEDataRow> list = new ArrayList<>();

            // Columns are read by position, so the order here must match the select list exactly;
            // moving a column in the SQL shifts every later key.
            if (cr.moveToFirst()) {
                do {
                    OEDataRow overviewRow = new OEDataRow();
                    overviewRow.put("user_name", cr.getString(0));
                    overviewRow.put("user_id", cr.getInt(1));
                    overviewRow.put("total_count", cr.getInt(2));
                    overviewRow.put("visited", cr.getInt(3));
                    overviewRow.put("overdue", cr.getInt(4));
                    overviewRow.put("planned", cr.getInt(5));
                    overviewRow.put("uv", cr.getInt(6));
                    // new, won and lost are sums of planned_revenue per stage type, so they are
                    // read as doubles, while the other columns are counts.
                    overviewRow.put("new", cr.getDouble(7));
                    overviewRow.put("won", cr.getDouble(8));
                    overviewRow.put("lost", cr.getDouble(9));
                    // pp and sp come from avg(), which can be fractional; reading them with getInt
                    // drops the fraction, so 66.7 is stored as 66.
                    overviewRow.put("pp", cr.getInt(10));
                    overviewRow.put("sp", cr.getInt(11));
                    overviewRow.put("nc", cr.getInt(12));
                    overviewRow.put("wc",cr.getInt(13));
                    overviewRow.put("lc",cr.getInt(14));
                    overviewRow.put("slCount",cr.getInt(15));
                    overviewRow.put("sl_overdue",cr.getInt(16));
                    overviewRow.put("sl_uv",cr.getInt(17));
                    list.add(overviewRow);

                } while (cr.moveToNext());
            }
            // Closed only after every row has been copied into OEDataRow objects, which are all
            // the adapter sees.
            cr.close();

            final List<OEDataRow> finalListForRender = new ArrayList<OEDataRow>();

            // The current user is shown separately in the header
            for (OEDataRow row :list) {
                // Rows missing user_id are dropped along with the signed-in user's row.
                if(row.hasField("user_id")&& !OEUser.current(mContext).getUserId().equals(row.getInt("user_id"))){
                    finalListForRender.add(row);
                }
            }

            // A new adapter is built on every reload, so each sync or toggle replaces the whole
            // list instead of updating it.
            leadsTeamViewAdapter = new LeadsTeamViewAdapter(mContext, finalListForRender, lead_type);
            leadTeamListView.setAdapter(leadsTeamViewAdapter);

            leadTeamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Uses the same list object given to the adapter, so a tapped position
                        // maps to the row that was drawn there.
                        OEDataRow lRow = finalListForRender.get(position);
                        Bundle bundle=new Bundle();
                        bundle.putInt("user_id",lRow.getInt("user_id"));
                        if(lead_type.equalsIgnoreCase("sale"))
                        {
                            bundle.putString("lead_type","sale");
                            new AppScope(mContext).main().startChildFragment(new LeadsList(),bundle,true);
                        }
                        else
                        {
                            try {
                                   // Same rule as the header click, but for the tapped member: any
                                   // active non-sale lead for that user brings up the popup with
                                   // that user's id.
                                   if( new LeadsDB(mContext).selectRaw("user_id = " +
                                        lRow.getInt("user_id") + " and active = 'true' and type is not 'sale'").size() > 0) {
                                       ScheduleFragment.showLeadTypeSelectionpopup(mContext,
                                            lRow.getInt("user_id"),"team_page");
                                   }
                                   else {
                                    bundle.putString("type", "lead");
                                    new AppScope(mContext).main().startChildFragment(new LeadsList(), bundle, true);
                                }
                            }catch (Exception e){
                                throw new RuntimeException(e);
                            }

                        }

                    }
                    catch (Exception e)
                    {
                        // The RuntimeException thrown by the inner catch is caught here and only
                        // printed, so a failed lookup leaves the screen as it is.
                        e.printStackTrace();
                    }
                }
            });


        } catch (Exception e) {
            // Any failure, including a missing month period row, is printed and the list keeps
            // whatever adapter it had before.
            e.printStackTrace();
        }
    }

    /**
     * Fills the header for the signed-in user; it depends on monthStartDate having been set by
     * loadData first.
     */
    private void loadManagerData() {
        try {

            ResUsersDB userDB = new ResUsersDB(mContext);
            OEDataRow userRow = userDB.select(OEUser.current(mContext).getUserId());

            // Limits the query to the signed-in user's res_users row.
            String filter = "  ru.id = " + OEUser.current(mContext).getUserId();

            if(userRow != null) {
                // Shows the name from the user table first; the query result overwrites it below
                // when the user is active and found.
                userName.setText(userRow.getString("user_name"));
            }

            // The same query as in loadData, filtered to one user, so both views compute their
            // figures identically; a change to one query should be made to the other.
            String sql = " select ru.user_name as user_name , id as user_id, coalesce(A.total_count,0) as total_count," +
                    "  coalesce(A.visited,0) as visited, coalesce(A.overdue,0) as overdue, coalesce(A.planned,0) as planned," +
                    " coalesce(A.uv,0) as uv, coalesce(B.new,0) as new, coalesce(B.won,0) as won, coalesce(B.lost,0) as lost," +
                    "  coalesce(A.probability, 0) as partner_probability," +
                    "  coalesce(B.probability, 0) as sl_probability," +
                    "  coalesce(B.newCount, 0) as newCount," +
                    "  coalesce(B.wonCount, 0) as wonCount," +
                    "  coalesce(B.lostCount, 0) as lostCount, " +
                    "  coalesce(B.total_count, 0) as slCount ," +
                    "  coalesce(B.sl_overdue, 0) as sl_overdue," +
                    "  coalesce(B.sl_uv, 0) as sl_uv " +
                    " from res_users ru " +
                    " LEFT join ( " +
                    " select cl.user_id, count(distinct(cl.id)) as total_count, " +
                    " coalesce(avg(CASE WHEN cs.type not in ('won','lost') THEN cl.probability END),0) as probability, " +
                    "    COUNT(DISTINCT CASE WHEN strftime('%Y-%m-%d',cl.create_date) > '"+ monthStartDate +"' and pv.state = 'completed' THEN pv.lead_id END) AS visited, " +
                    "    COUNT(DISTINCT CASE WHEN strftime('%Y-%m-%d',cl.create_date) > '"+ monthStartDate +"' and pv.state <> 'completed' AND strftime('%Y-%m-%d', planned_time) < '" + OEDate.getLocalDay() + "' THEN pv.lead_id END) AS overdue, " +
                    "    COUNT(DISTINCT CASE WHEN strftime('%Y-%m-%d',cl.create_date) > '"+ monthStartDate +"' and pv.state <> 'completed' AND strftime('%Y-%m-%d', planned_time) > '" + OEDate.getLocalDay() + "' THEN pv.lead_id END) AS planned, " +
                    "    COUNT(DISTINCT CASE WHEN strftime('%Y-%m-%d',cl.create_date) > '"+ monthStartDate +"' and pv.uv = 'true' THEN pv.lead_id END) AS uv " +
                    " from crm_lead cl  " +
                    " left join crm_stage cs on cl.stage_id = cs.id  " +
                    " left join partner_visits pv on pv.lead_id = cl.id " +
                    " where cl.type is not 'sale' group by cl.user_id " +
                    " ) A on A.user_id = ru.id " +
                    " LEFT join ( " +
                    " select cl.user_id, count(distinct(cl.id)) as total_count, " +
                    "  sum(CASE WHEN cs.type = 'alert' THEN  cl.planned_revenue ELSE 0 END) as new , " +
                    "  count (Distinct(CASE WHEN cs.type = 'alert' THEN  cl.id ELSE null END)) as newCount , " +
                    " sum(CASE WHEN cs.type = 'won' THEN  cl.planned_revenue ELSE 0 END) as won , " +
                    " count (Distinct(CASE WHEN cs.type = 'won' THEN  cl.id ELSE null END)) as wonCount , " +
                    " sum(CASE WHEN cs.type = 'lost' THEN  cl.planned_revenue ELSE 0 END) as lost, " +
                    "  count (Distinct(CASE WHEN cs.type = 'lost' THEN  cl.id ELSE null END)) as lostCount, " +
                    "  coalesce(avg(CASE WHEN cs.type not in ('won','lost') THEN cl.probability END),0) as probability," +
                    " C.sl_overdue as sl_overdue, C.sl_uv as sl_uv " +
                    " from crm_lead cl  " +
                    " left join crm_stage cs on cl.stage_id = cs.id  " +
                    " left join ( " +
                    "   SELECT "+
                    "       cl.user_id, COUNT(DISTINCT CASE WHEN strftime('%Y-%m-%d',cl.create_date) > '"+ monthStartDate +"' and pv.state <> 'completed' AND strftime('%Y-%m-%d', planned_time) < '" + OEDate.getLocalDay() + "' THEN pv.lead_id END) AS sl_overdue, "+
                    "   COUNT(DISTINCT CASE WHEN strftime('%Y-%m-%d',cl.create_date) > '"+ monthStartDate +"' and pv.uv = 'true' THEN pv.lead_id END) AS sl_uv"+
                    "   from "+
                    "      crm_lead cl "+
                    "       left join partner_visits pv on pv.lead_id = cl.id  "+
                    "       where cl.type = 'sale' group by cl.user_id "+
                    " ) C on C.user_id = cl.user_id "+
                    " where cl.type = 'sale' group by cl.user_id " +
                    " ) B on B.user_id = ru.id " +
                    " where "+filter+" and ru.active = 'true' ";

            // The cursor is read by the same column positions as in loadData.
            Cursor cr = new LeadsDB(mContext).RawQuery(sql);
            List<OEDataRow> list = new ArrayList<>();

            if (cr.moveToFirst()) {
                do {
                    OEDataRow overviewRow = new OEDataRow();
                    overviewRow.put("user_name", cr.getString(0));
                    overviewRow.put("user_id", cr.getInt(1));
                    overviewRow.put("total_count", cr.getInt(2));
                    overviewRow.put("visited", cr.getInt(3));
                    overviewRow.put("overdue", cr.getInt(4));
                    overviewRow.put("planned", cr.getInt(5));
                    overviewRow.put("uv", cr.getInt(6));
                    overviewRow.put("new", cr.getDouble(7));
                    overviewRow.put("won", cr.getDouble(8));
                    overviewRow.put("lost", cr.getDouble(9));
                    overviewRow.put("pp", cr.getInt(10));
                    overviewRow.put("sp", cr.getInt(11));
                    overviewRow.put("nc", cr.getInt(12));
                    overviewRow.put("wc",cr.getInt(13));
                    overviewRow.put("lc",cr.getInt(14));
                    overviewRow.put("slCount",cr.getInt(15));
                    overviewRow.put("sl_overdue",cr.getInt(16));
                    overviewRow.put("sl_uv",cr.getInt(17));

                    list.add(overviewRow);

                } while (cr.moveToNext());
            }
            cr.close();

            OEDataRow salesDataRow = new OEDataRow();
            // Only an exact single match fills the header; with no active row the empty OEDataRow
            // makes the hasField checks below skip their updates, so those views keep their
            // previous text.
            if (list.size() == 1) {
                salesDataRow = list.get(0);
            }

            // Tapping the top bar shows or hides the data block; a block in the INVISIBLE state is
            // left as it is.
            topLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(dataLayout.getVisibility() == View.GONE  ) {
                        dataLayout.setVisibility(View.VISIBLE);
                    }
                    else if(dataLayout.getVisibility() == View.VISIBLE ) {
                        dataLayout.setVisibility(View.GONE);
                    }
                }
            });

            // saleOverdue and saleUV are first found here, because onCreateView does not look them
            // up.
            totalCount = (TextView) mView.findViewById(R.id.totalCount);
            visitedCount = (TextView) mView.findViewById(R.id.visitedCount);
            plannedCount = (TextView) mView.findViewById(R.id.plannedCount);
            saleOverdue = (TextView) mView.findViewById(R.id.saleOverdue);
            saleUV = (TextView) mView.findViewById(R.id.saleUV);
            unplannedCount = (TextView) mView.findViewById(R.id.unplannedCount);
            overdueCount = (TextView) mView.findViewById(R.id.overdueCount);
            totalValueTV = (TextView) mView.findViewById(R.id.totalValue);
            wonValueTV = (TextView) mView.findViewById(R.id.wonValue);
            alertValueTV = (TextView) mView.findViewById(R.id.newValue);
            lostValueTV = (TextView) mView.findViewById(R.id.lostValue);
            totalTV = (TextView) mView.findViewById(R.id.totalTV);
            wonTV = (TextView) mView.findViewById(R.id.wonTV);
            lostTV = (TextView) mView.findViewById(R.id.lostTV);
            newTV = (TextView) mView.findViewById(R.id.newTV);
            completedPer = (TextView) mView.findViewById(R.id.completedPer);

            double pp =0;

            // Sale mode shows the sale block and rates by sp; otherwise the lead block is shown
            // and rated by pp.
            if(lead_type.equalsIgnoreCase("sale")) {
                saleLeadData.setVisibility(View.VISIBLE);
                leadData.setVisibility(View.GONE);
                completedPer.setText(salesDataRow.getString("sp") + "%");
                pp = salesDataRow.getInt("sp");
            }
            else {
                leadData.setVisibility(View.VISIBLE);
                saleLeadData.setVisibility(View.GONE);
                completedPer.setText(salesDataRow.getString("pp") + "%");
                pp = salesDataRow.getInt("pp");
            }

            // Colors by the truncated rate: 49 turns pink, 50 to 74 turn yellow, and 75 or more
            // turn green.
            if(pp < 50 )
            {
                completedPer.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
            }
            else if(pp < 75)
            {
                completedPer.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
            }
            else
            {
                completedPer.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            }

            double totalValue = 0;
            double newValue = 0  ;
            double wonValue = 0 ;
            double lostValue = 0;

            if(salesDataRow.hasField("new")) {
                newValue = salesDataRow.getDouble("new");
            }
            if(salesDataRow.hasField("won")) {
                wonValue = salesDataRow.getDouble("won");
            }
            if(salesDataRow.hasField("lost")) {
                lostValue = salesDataRow.getDouble("lost");
            }

            // The total is the sum of the three stage values, e.g. new 1000, won 2500 and lost 500
            // give 4000; the values come from the sale subquery B in both modes.
            totalValue = newValue + wonValue+ lostValue;

            // The doubles are turned into strings by concatenation, e.g. "4000.0", before
            // CurrencyHelper formats them.
            totalValueTV.setText(CurrencyHelper.getTwoDecimalCompactDisplay(""+totalValue));
            alertValueTV.setText(CurrencyHelper.getTwoDecimalCompactDisplay("" + newValue));
            wonValueTV.setText(CurrencyHelper.getTwoDecimalCompactDisplay("" + wonValue));
            lostValueTV.setText(CurrencyHelper.getTwoDecimalCompactDisplay("" + lostValue));

            // Each field is written only when the row holds it, so with no result row the previous
            // figures stay on screen.
            if (salesDataRow.hasField("total_count")) {
                totalCount.setText(salesDataRow.getString("total_count"));
            }
            if (salesDataRow.hasField("user_name")) {
                userName.setText(salesDataRow.getString("user_name"));
            }
            if (salesDataRow.hasField("visited")) {
                visitedCount.setText(salesDataRow.getString("visited"));
            }
            if (salesDataRow.hasField("slCount")) {
                // Stage labels carry their lead counts, e.g. "Won (3)" when wc is 3; the counts
                // come from B just as the values above do.
                totalTV.setText("Total (" + salesDataRow.getString("slCount")+")");
            }
            if (salesDataRow.hasField("wc")) {
                wonTV.setText("Won (" + salesDataRow.getString("wc")+")");
            }
            if (salesDataRow.hasField("lc")) {
                lostTV.setText("Lost (" + salesDataRow.getString("lc")+")");
            }
            if (salesDataRow.hasField("nc")) {
                newTV.setText("New (" + salesDataRow.getString("nc")+")");
            }
            if (salesDataRow.hasField("overdue")) {
                overdueCount.setText(salesDataRow.getString("overdue"));
            }
            if (salesDataRow.hasField("sl_overdue")) {
                saleOverdue.setText(salesDataRow.getString("sl_overdue"));
            }
            if (salesDataRow.hasField("planned")) {
                plannedCount.setText(salesDataRow.getString("planned"));
            }
            if (salesDataRow.hasField("uv")) {
                unplannedCount.setText(salesDataRow.getString("uv"));
            }
            if (salesDataRow.hasField("sl_uv")) {
                saleUV.setText(salesDataRow.getString("sl_uv"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


}
