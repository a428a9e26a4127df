/*
 * Shows one user's CRM leads as a searchable list, with a collapsible summary card above it. The
 * "lead_type" argument decides whether sale leads or all other leads are shown. onCreateView reads
 * the argument bundle into fields, picks which summary half and list card to show, wires the add,
 * item-click and back handlers, and then fills the summary card through loadManagerData. LoadData
 * takes the list rows from fetchData's raw query and passes them to setDataList.
 * CreateListItemView binds each row into a reused view that holds both a plain-lead card and a
 * sale-lead card, and it writes the same values into both. The Sync menu button pulls fresh data
 * and then reloads the list and the summary. The bundle and lead_type fields are set once in
 * onCreateView, and every later step reads them.
 */
package com.renroza.salesdiary.lead;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.util.MathHelper;
import com.github.lzyzsd.circleprogress.DonutProgress;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class LeadsList extends BaseTabLayoutFragment {

    public static final String TAG = "LeadsList";
    CardView teamItemCard;
    /**
     * Summary card counters and value labels. alertValueTV is bound to R.id.newValue and shows the
     * revenue sum for stages of type 'alert'. The *TV labels further on show lead counts such as
     * "Won (4)".
     */
    TextView userName, totalCount, visitedCount, plannedCount, overdueCount, totalValueTV, wonValueTV, alertValueTV, lostValueTV,
             unplannedCount, lostTV, wonTV, totalTV, newTV ;
    RelativeLayout topLayout;
    Button addNew;
    /**
     * Fragment arguments, kept so the back handler, fetchData, loadManagerData and
     * setFragmentTitle can read them after onCreateView returns. It may be null when no arguments
     * were given, so every read checks for null first.
     */
    Bundle bundle;
    CardView button_layout_cardview,button_layout_cardview_top;
    public static int UpdatedRecords;
    /**
     * Empty unless the "lead_type" argument is present. Each check compares it with "sale" without
     * regard to case, so any other value, or none at all, means non-sale leads.
     */
    String lead_type = "";
    /**
     * Taken from the "parent_id" argument; it stays 0 when the argument is absent.
     */
    int retailer_id = 0;
    /**
     * leadData and saleLeadData are the two halves of the summary card, and only one is visible at
     * a time. dataLayout is the collapsible body that a tap on topLayout shows or hides.
     */
    LinearLayout leadData,saleLeadData,dataLayout;
    /**
     * Shows the average probability as "NN%". loadManagerData colours it with the same 50 and 75
     * thresholds used for the per-row progress.
     */
    TextView completedPer;
    /**
     * Sale summary counters. They are looked up only in loadManagerData, so they are null until
     * that method has run.
     */
    private TextView saleOverdue;
    private TextView saleUV;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try
        {
            // Read before anything else, because both lead_type and the layout choices below
            // depend on it.
            bundle = getArguments();

            if (bundle != null && bundle.containsKey("lead_type")) {
                lead_type = bundle.getString("lead_type");
            }

            // These base options are set before super.onCreateView, which returns the inflated
            // view that every findViewById below reads from.
            ShowAlldataInSeperateTab(true);
            EnableAsyncPageLoad(false);
            mView = super.onCreateView(inflater, container, savedInstanceState);

            button_layout_cardview = mView.findViewById(R.id.button_layout_cardview);
            button_layout_cardview_top = mView.findViewById(R.id.button_layout_cardview_top);
            // The bottom action card is shown and the top one hidden, so addNew is reached from
            // the bottom card.
            button_layout_cardview.setVisibility(View.VISIBLE);
            button_layout_cardview_top.setVisibility(View.GONE);

            if (bundle != null && bundle.containsKey("parent_id")) {
                retailer_id = bundle.getInt("parent_id");
            }

            leadData  = mView.findViewById(R.id.leadData);
            saleLeadData  = mView.findViewById(R.id.saleLeadData);
            dataLayout  = mView.findViewById(R.id.dataLayout);

            // Picks the summary half to match lead_type. loadManagerData makes the same choice
            // again when it refreshes.
            if(lead_type.equalsIgnoreCase("sale"))
            {
                saleLeadData.setVisibility(View.VISIBLE);
                leadData.setVisibility(View.GONE);
            }
            else
            {
                leadData.setVisibility(View.VISIBLE);
                saleLeadData.setVisibility(View.GONE);
            }

            topLayout = mView.findViewById(R.id.topLayout);
            teamItemCard =  mView.findViewById(R.id.teamItemCard);
            teamItemCard.setVisibility(View.VISIBLE);


            // Toggles only between GONE and VISIBLE. An INVISIBLE dataLayout matches neither
            // branch and stays as it is. loadManagerData later sets an identical listener in place
            // of this one.
            topLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (dataLayout.getVisibility()== View.GONE)
                        dataLayout.setVisibility(View.VISIBLE);
                    else if (dataLayout.getVisibility()== View.VISIBLE)
                        dataLayout.setVisibility(View.GONE);
                }
            });

            userName = mView.findViewById(R.id.userName);
            totalCount = mView.findViewById(R.id.totalCount);
            visitedCount = mView.findViewById(R.id.visitedCount);
            plannedCount = mView.findViewById(R.id.plannedCount);
            unplannedCount = mView.findViewById(R.id.unplannedCount);
            overdueCount = mView.findViewById(R.id.overdueCount);
            totalValueTV = mView.findViewById(R.id.totalValue);
            wonValueTV = mView.findViewById(R.id.wonValue);
            alertValueTV = mView.findViewById(R.id.newValue);
            lostValueTV = mView.findViewById(R.id.lostValue);

            addNew = mView.findViewById(R.id.addNew);
            addNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This local bundle hides the field of the same name. Only "sale" is passed
                    // on, so for non-sale leads LeadCreateStage1 gets an empty bundle.
                    Bundle bundle = new Bundle();
                    if(lead_type.equalsIgnoreCase("sale"))
                        bundle.putString("lead_type","sale");

                    new AppScope(mContext).main().startChildFragment(new LeadCreateStage1(), bundle, false);
                }
            });

            setHasOptionsMenu(true);
            // The base class may already have found the list view, so it is looked up here only
            // when still null.
            if (mSearcListView == null)
                mSearcListView = mView.findViewById(R.id.search_Listview);

            mSearcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes mFilteredDataList, so a click maps to the row shown
                    // after a search filter has been applied, not to the unfiltered data.
                    onListViewItemClicked(mFilteredDataList.get(position));
                }
            });

            // Back is handled in order. An open search is closed first. A screen opened from a
            // notification, or opened with no arguments, goes to the home fragment. Otherwise
            // normal back navigation runs. Each navigating branch clears this handler first, so
            // the following onBackPressed is not routed back into it.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true){
                @Override
                public void handleOnBackPressed() {
                    // IsSearchVisible returns a View visibility constant, so both VISIBLE and
                    // INVISIBLE count as open.
                    if (IsSearchVisible() != View.GONE)
                        hideOffScreenSearchLayout();
                    else if (bundle != null && bundle.containsKey("called_from_notification")
                            && bundle.getBoolean("called_from_notification")) {
                        scope.main().setOnBackPressed(null, null);
                        scope.main().startHomeFragment();
                    }
                    else if (bundle == null) {
                        scope.main().setOnBackPressed(null, null);
                        scope.main().startHomeFragment();
                    } else {
                        scope.main().setOnBackPressed(null, null);
                        scope.main().onBackPressed();
                    }
                }
            }, requireActivity());


            // Adds the Sync and Filter buttons to the fragment's extra menu.
            SetAditionalMenuButton();
        } catch (Exception e) {
            // Setup failures show an alert, but execution still goes on to the summary load and
            // the return of mView.
            BaseFragment.ShowAlertDialog(getActivity(), "Oops!","Something went wrong . . .contact support team !" );
        }

        try {
            // Any exception that reaches here is wrapped in a RuntimeException and rethrown, which
            // fails the creation of the view.
            loadManagerData();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // Set last, from the same bundle, so the title matches the lead_type chosen above.
        scope.main().setTitle(setFragmentTitle());
        return mView;
    }

    /**
     * Fills the summary card from two raw queries. The first counts non-sale leads created after
     * the current month period's start, together with their visit states. The second sums planned
     * revenue of sale leads per stage type.
     */
    private void invalidateTopCard() throws Exception {


        // Defaults to the signed-in user. A "user_id" argument replaces both the SQL filter and
        // the name shown, so a manager can view another user's numbers.
        String userCondition = " and cl.user_id = "+OEUser.current(mContext).getUserId();

        OEDataRow userRow = new ResUsersDB(mContext).select(OEUser.current(mContext).getUserId());

        if(bundle != null && bundle.containsKey("user_id"))
        {
            userCondition = " and cl.user_id = "+bundle.getInt("user_id");
            userRow = new ResUsersDB(mContext).select(bundle.getInt("user_id"));
        }
        if(userRow != null)
            userName.setText(userRow.getString("user_name"));

        // start_date of the current month period. Every date filter compares strftime('%Y-%m-%d',
        // ...) with it as text and uses strictly greater, so a lead created on the start day
        // itself is left out.
        String monthStartDate = new JcPeriodDB(mContext).select(JcPeriodDB.getMonthPeriodId(mContext)).getString("start_date");

        // COUNT(cl.id) runs over the LEFT JOIN, so a lead with three visits adds three to
        // total_count, while the DISTINCT lead_id columns count it once. A visit whose planned day
        // equals today is neither overdue (before today) nor planned (after today).
        String topSelectQuery = "SELECT " +
                "     COUNT(cl.id) AS total_count, " +
                "    COUNT(DISTINCT CASE WHEN pv.state = 'completed' THEN pv.lead_id END) AS visited, " +
                "    COUNT(DISTINCT CASE WHEN pv.state <> 'completed' AND strftime('%Y-%m-%d', planned_time) < '"+OEDate.getLocalDay()+"' THEN pv.lead_id END) AS overdue, " +
                "    COUNT(DISTINCT CASE WHEN pv.state <> 'completed' AND strftime('%Y-%m-%d', planned_time) > '"+OEDate.getLocalDay()+"' THEN pv.lead_id END) AS planned, " +
                "    COUNT(DISTINCT CASE WHEN pv.uv = 'true' THEN pv.lead_id END) AS uv " +
                " FROM crm_lead cl " +
                " LEFT JOIN partner_visits pv ON pv.lead_id = cl.id " +
                " WHERE strftime('%Y-%m-%d', create_date) > '"+monthStartDate+"' " +
                " AND cl.type <> 'sale' "+userCondition;

        Cursor topCardCursor = new LeadsDB(mContext).RawQuery(topSelectQuery);

        // An aggregate with no GROUP BY returns exactly one row, so this loop runs once and topRow
        // ends up holding that row's five values.
        OEDataRow topRow = new OEDataRow();        //single Row
        if (topCardCursor.moveToFirst()) {
            do {
                topRow.put("total_count", topCardCursor.getString(0));
                topRow.put("visited", topCardCursor.getString(1));
                topRow.put("overdue", topCardCursor.getString(2));
                topRow.put("planned", topCardCursor.getString(3));
                topRow.put("uv", topCardCursor.getString(4));

            } while (topCardCursor.moveToNext());
        }
        topCardCursor.close();

        // Grouped by stage type, this gives one row per type. A sale lead with no stage falls into
        // the group whose type is NULL.
        Cursor rowCursor = new LeadsDB(mContext).RawQuery("select cs.type, sum(cl.planned_revenue) from crm_lead cl " +
                " left join crm_stage cs on cl.stage_id = cs.id " +
                " where strftime('%Y-%m-%d',cl.create_date) > '"+monthStartDate+"' "+userCondition+
                " and cl.type = 'sale' group by cs.type ");

        // Keys are stage type strings and values are the summed revenue. Only 'alert', 'won' and
        // 'lost' are read below, so sums for any other type are dropped.
        OEDataRow row = new OEDataRow();        //single Row
        if (rowCursor.moveToFirst()) {
            do {
                row.put(rowCursor.getString(0), rowCursor.getString(1));
            } while (rowCursor.moveToNext());
        }
        rowCursor.close();

        double totalValue = 0,newValue = 0,wonValue = 0,lostValue = 0;
        if(row.hasField("alert"))
            newValue = row.getDouble("alert");
        if(row.hasField("won"))
            wonValue = row.getDouble("won");
        if(row.hasField("lost"))
            lostValue = row.getDouble("lost");

        // The total is only the sum of the three known types. For example, alert 1000, won 500 and
        // lost 250 give 1750.
        totalValue = newValue + wonValue + lostValue ;

        // value+"" gives Java's double text, such as "1750.0", which CurrencyHelper turns into its
        // compact display.
        totalValueTV.setText(CurrencyHelper.getTwoDecimalCompactDisplay(totalValue+""));
        alertValueTV.setText(CurrencyHelper.getTwoDecimalCompactDisplay(newValue+""));
        wonValueTV.setText(CurrencyHelper.getTwoDecimalCompactDisplay(wonValue+""));
        lostValueTV.setText(CurrencyHelper.getTwoDecimalCompactDisplay(lostValue+""));

        // Each counter is set only when its field was filled. Otherwise the view keeps its
        // previous text.
        if(topRow.hasField("total_count"))
            totalCount.setText(topRow.getString("total_count"));

        if(topRow.hasField("visited"))
            visitedCount.setText(topRow.getString("visited"));

        if(topRow.hasField("overdue"))
            overdueCount.setText(topRow.getString("overdue"));

        if(topRow.hasField("planned"))
            plannedCount.setText(topRow.getString("planned"));

        if(topRow.hasField("uv"))
            unplannedCount.setText(topRow.getString("uv"));

    }

    /**
     * Runs one query for the chosen user. It joins res_users to subquery A (non-sale lead stats),
     * subquery B (sale lead revenue and counts) and, inside B, subquery C (sale visit counts). It
     * then writes the single result row into both summary halves. Exceptions are only printed, so
     * a failed load leaves the card's previous values in place.
     */
    private void loadManagerData() {
        try
        {
            String monthStartDate = new JcPeriodDB(mContext).select(JcPeriodDB.getMonthPeriodId(mContext)).getString("start_date");

            // Same user choice as in fetchData: the signed-in user, unless a "user_id" argument is
            // given.
            OEDataRow userRow = new ResUsersDB(mContext).select(OEUser.current(mContext).getUserId());
            if( bundle != null && bundle.containsKey("user_id"))
                userRow = new ResUsersDB(mContext).select(bundle.getInt("user_id"));

            // Filters res_users to that one id. Together with ru.active = 'true' this yields one
            // row, or none for an inactive user.
            String userIdCondition = "  ru.id = "+userRow.getInt("id");

            if(userRow != null)
                userName.setText(userRow.getString("user_name"));

            // In A, total_count counts all of the user's non-sale leads at any date, while
            // visited, overdue, planned and uv count only leads created after the month start. "is
            // not 'sale'" keeps leads whose type is NULL, which != would drop. The probability
            // average skips won and lost stages and, because NOT IN yields NULL there, leads with
            // no stage. B has the same per-type sums and counts for sale leads. C holds one row
            // per user, so sl_overdue and sl_uv are equal across each B group.
            String topSelectQuery = "select ru.user_name as user_name , id as user_id, coalesce(A.total_count,0) as total_count, " +
                    " coalesce(A.visited,0) as visited, coalesce(A.overdue,0) as overdue, coalesce(A.planned,0) as planned, " +
                    "coalesce(A.uv,0) as uv, coalesce(B.new,0) as new, coalesce(B.won,0) as won, coalesce(B.lost,0) as lost,  " +
                    " coalesce(A.probability, 0) as partner_probability,  " +
                    " coalesce(B.probability, 0) as sl_probability,  " +
                    " coalesce(B.newCount, 0) as newCount,  " +
                    " coalesce(B.wonCount, 0) as wonCount,  " +
                    " coalesce(B.lostCount, 0) as lostCount,  " +
                    " coalesce(B.total_count, 0) as slCount,  " +
                    " coalesce(B.sl_overdue, 0) as sl_overdue,  " +
                    " coalesce(B.sl_uv, 0) as sl_uv  "+
                    " from res_users ru " +
                    " LEFT join ( " +
                    " select cl.user_id, count(distinct(cl.id)) as total_count, " +
                    " coalesce(avg(CASE WHEN cs.type not in ('won','lost') THEN cl.probability END),0) as probability,   " +
                    "    COUNT(DISTINCT CASE WHEN strftime('%Y-%m-%d',cl.create_date) > '"+monthStartDate+"' and pv.state = 'completed' THEN pv.lead_id END) AS visited,    " +
                    "    COUNT(DISTINCT CASE WHEN strftime('%Y-%m-%d',cl.create_date) > '"+monthStartDate+"' and pv.state <> 'completed' AND strftime('%Y-%m-%d', planned_time) < '"+OEDate.getLocalDay()+"' THEN pv.lead_id END) AS overdue,    " +
                    "    COUNT(DISTINCT CASE WHEN strftime('%Y-%m-%d',cl.create_date) > '"+monthStartDate+"' and pv.state <> 'completed' AND strftime('%Y-%m-%d', planned_time) > '"+OEDate.getLocalDay()+"' THEN pv.lead_id END) AS planned,    " +
                    "    COUNT(DISTINCT CASE WHEN strftime('%Y-%m-%d',cl.create_date) > '"+monthStartDate+"' and pv.uv = 'true' THEN pv.lead_id END) AS uv " +
                    " from crm_lead cl  " +
                    "  left join crm_stage cs on cl.stage_id = cs.id  " +
                    "  left join partner_visits pv on pv.lead_id = cl.id " +
                    " where cl.type is not 'sale' group by cl.user_id " +
                    " ) A on A.user_id = ru.id " +
                    " LEFT join ( select cl.user_id, " +
                    " count(distinct(cl.id)) as total_count, " +
                    "  sum(CASE WHEN cs.type = 'alert' THEN  cl.planned_revenue ELSE 0 END) as new , " +
                    "  count (Distinct(CASE WHEN cs.type = 'alert' THEN  cl.id ELSE null END)) as newCount , " +
                    " sum(CASE WHEN cs.type = 'won' THEN  cl.planned_revenue ELSE 0 END) as won , " +
                    " count (Distinct(CASE WHEN cs.type = 'won' THEN  cl.id ELSE null END)) as wonCount , " +
                    " sum(CASE WHEN cs.type = 'lost' THEN  cl.planned_revenue ELSE 0 END) as lost,  " +
                    "  count (Distinct(CASE WHEN cs.type = 'lost' THEN  cl.id ELSE null END)) as lostCount,  " +
                    "  coalesce(avg(CASE WHEN cs.type not in ('won','lost') THEN cl.probability END),0) as probability, " +
                    " C.sl_overdue as sl_overdue, C.sl_uv as sl_uv " +
                    " from crm_lead cl  " +
                    " left join crm_stage cs on cl.stage_id = cs.id  " +
                    " left join ( SELECT cl.user_id, COUNT(DISTINCT CASE WHEN strftime('%Y-%m-%d',cl.create_date) > '"+monthStartDate+"' and pv.state <> 'completed' AND strftime('%Y-%m-%d', planned_time) < '"+OEDate.getLocalDay()+"' THEN pv.lead_id END) AS sl_overdue, " +
                    " COUNT(DISTINCT CASE WHEN strftime('%Y-%m-%d',cl.create_date) > '"+monthStartDate+"' and pv.uv = 'true' THEN pv.lead_id END) AS sl_uv from  " +
                    " crm_lead cl left join partner_visits pv on pv.lead_id = cl.id  where cl.type = 'sale' group by cl.user_id " +
                    " ) C on C.user_id = cl.user_id " +
                    "where cl.type = 'sale' group by cl.user_id " +
                    " ) B on B.user_id = ru.id where "+userIdCondition +" and ru.active = 'true'";

            // Column positions in the select list fix the getX indexes read below. Changing the
            // order of the list means changing every index.
            Cursor myCursor = new LeadsDB(mContext).RawQuery(topSelectQuery);

            List<OEDataRow> rowData = new ArrayList<>();
            if (myCursor.moveToFirst()) {
                do {
                    // Column 1 comes from the bare "id" inside the select, which is res_users.id.
                    // The probability averages at 10 and 11 are read with getInt, which cuts off
                    // the fraction, so 67.8 becomes 67.
                    OEDataRow row = new OEDataRow();        //single Row

                    row.put("user_name", myCursor.getString(0));
                    row.put("user_id", myCursor.getInt(1));
                    row.put("total_count", myCursor.getInt(2));
                    row.put("visited", myCursor.getInt(3));
                    row.put("overdue", myCursor.getInt(4));
                    row.put("planned", myCursor.getInt(5));
                    row.put("uv", myCursor.getInt(6));
                    row.put("new", myCursor.getDouble(7));
                    row.put("won", myCursor.getDouble(8));
                    row.put("lost", myCursor.getDouble(9));
                    row.put("pp",myCursor.getInt(10));
                    row.put("sp",myCursor.getInt(11));
                    row.put("nc",myCursor.getInt(12));
                    row.put("wc",myCursor.getInt(13));
                    row.put("lc",myCursor.getInt(14));
                    row.put("slCount",myCursor.getInt(15));
                    row.put("sl_overdue",myCursor.getInt(16));
                    row.put("sl_uv",myCursor.getInt(17));

                    // The query can return at most one row per active user, and only a size-one
                    // list is used below.
                    rowData.add(row);

                } while (myCursor.moveToNext());
            }
            myCursor.close();

            // With no row (an inactive user or a bad id), row stays empty. The hasField checks
            // below then skip every counter, so old text remains.
            OEDataRow row = new OEDataRow();
            if(rowData.size() == 1)
                row = rowData.get(0);

            // Replaces the toggle listener set in onCreateView with the same behaviour.
            topLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (dataLayout.getVisibility()== View.GONE)
                        dataLayout.setVisibility(View.VISIBLE);
                    else if (dataLayout.getVisibility()== View.VISIBLE)
                        dataLayout.setVisibility(View.GONE);
                }
            });

            totalCount = mView.findViewById(R.id.totalCount);
            visitedCount = mView.findViewById(R.id.visitedCount);
            plannedCount = mView.findViewById(R.id.plannedCount);
            // The sale counters are found here rather than in onCreateView, so this method has to
            // run before they are used.
            saleOverdue = mView.findViewById(R.id.saleOverdue);
            saleUV = mView.findViewById(R.id.saleUV);
            unplannedCount = mView.findViewById(R.id.unplannedCount);
            overdueCount = mView.findViewById(R.id.overdueCount);
            totalValueTV = mView.findViewById(R.id.totalValue);
            wonValueTV = mView.findViewById(R.id.wonValue);
            alertValueTV = mView.findViewById(R.id.newValue);
            lostValueTV = mView.findViewById(R.id.lostValue);

            totalTV = mView.findViewById(R.id.totalTV);
            wonTV = mView.findViewById(R.id.wonTV);
            lostTV = mView.findViewById(R.id.lostTV);
            newTV = mView.findViewById(R.id.newTV);
            completedPer = mView.findViewById(R.id.completedPer);

            double progressPercentage = 0;
            // Picks the summary half and the probability that fits lead_type: the sale average for
            // sale leads, and the partner average otherwise.
            if(lead_type.equalsIgnoreCase("sale"))
            {
                saleLeadData.setVisibility(View.VISIBLE);
                leadData.setVisibility(View.GONE);
                completedPer.setText(row.getString("sp")+"%");
                progressPercentage = row.getInt("sp");

            }
            else
            {
                leadData.setVisibility(View.VISIBLE);
                saleLeadData.setVisibility(View.GONE);
                completedPer.setText(row.getString("pp")+"%");
                progressPercentage = row.getInt("pp");

            }

            // Below 50 is pink, 50 to 74 is yellow, and 75 or more is green. For example, 60 falls
            // into the yellow branch.
            if (progressPercentage < 50) {
                completedPer.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
            } else if (progressPercentage < 75) {
                completedPer.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
            } else {
                completedPer.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            }

            // A type with no sale leads reads 0 from the coalesce. The total is new plus won plus
            // lost. For example, 1200, 300 and 0 give 1500.
            double totalValue = 0,newValue = 0,wonValue = 0,lostValue = 0;
            if(row.hasField("new"))
                newValue = row.getDouble("new");
            if(row.hasField("won"))
                wonValue = row.getDouble("won");
            if(row.hasField("lost"))
                lostValue = row.getDouble("lost");

            totalValue = newValue + wonValue + lostValue ;

            totalValueTV.setText(CurrencyHelper.getTwoDecimalCompactDisplay(totalValue+""));
            alertValueTV.setText(CurrencyHelper.getTwoDecimalCompactDisplay(newValue+""));
            wonValueTV.setText(CurrencyHelper.getTwoDecimalCompactDisplay(wonValue+""));
            lostValueTV.setText(CurrencyHelper.getTwoDecimalCompactDisplay(lostValue+""));

            if(row.hasField("total_count"))
                totalCount.setText(row.getString("total_count"));

            if(row.hasField("user_name"))
                userName.setText(row.getString("user_name"));

            if(row.hasField("visited"))
                visitedCount.setText(row.getString("visited"));

            // Count labels read like "Total (12)", using the sale-lead counts from subquery B.
            if(row.hasField("slCount"))
                totalTV.setText("Total ("+row.getString("slCount")+")");

            if(row.hasField("wc"))
                wonTV.setText("Won ("+row.getString("wc")+")");

            if(row.hasField("lc"))
                lostTV.setText("Lost ("+row.getString("lc")+")");

            if(row.hasField("nc"))
                newTV.setText("New ("+row.getString("nc")+")");

            if(row.hasField("overdue"))
                overdueCount.setText(row.getString("overdue"));

            if(row.hasField("sl_overdue"))
                saleOverdue.setText(row.getString("sl_overdue"));

            if(row.hasField("planned"))
                plannedCount.setText(row.getString("planned"));

            if(row.hasField("uv"))
                unplannedCount.setText(row.getString("uv"));

            if(row.hasField("sl_uv"))
                saleUV.setText(row.getString("sl_uv"));


        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The tab layout view that the base fragment uses as its root for this list.
     */
    @Override
    protected View InflateTabLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.influencer_tablayout, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search item's action view opens the off-screen search, which matches the text
        // against the name, phone and mobile fields.
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        MenuItem item = menu.findItem(R.id.menu_base_tab_fragment_search);
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOffscreenSearchLayout("Name or Phone", Arrays.asList("name", "phone", "mobile"));
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds the extra menu. initMenuFragment runs before the buttons are added, and each button
     * closes the menu after it acts.
     */
    public void SetAditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Sync",R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // The first callable pulls leads from the server. The second reloads the list
                    // rows and then recomputes the summary card. closeMenuFragment runs once
                    // PerformAsyncTask has returned.
                    BaseFragment.PerformAsyncTask(getActivity(), "Syncing " + LabelConfigModel.Leads + " . . .", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            LeadsDB.PerformSyncData(mContext);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            RefreshPage();
                            loadManagerData();
                            return null;
                        }
                    });
                } catch (Exception ex) {
                    BaseFragment.aLog.error(ex);
                }
                closeMenuFragment();
            }
        });

        // Filter opens the search view, the same one that the toolbar search action uses.
        AddMenuButton("Filter", R.drawable.ic_if_filter_1608702, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    showSearchView();
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public Object databaseHelper(Context mContext) throws Exception {
        // The list's database helper, which the base fragment receives through this override.
        return new LeadsDB(mContext);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context mContext) {
        // No drawer entries come from this screen.
        return new ArrayList<>();
    }

    @Override
    public void LoadData() throws Exception {
        // Uses the field bundle, so the user, type and partner filters from the arguments also
        // apply on every refresh.
        setDataList(fetchData(bundle));
    }

    @Override
    public View CreateListItemView(View view, OEDataRow row) {
        // The parameter is the reused view, or null. A new one is inflated and its holder built
        // only when it is null.
        View mView = view;
        try {
            if (mView == null) {
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mView = vi.inflate(R.layout.leads_list_item_new, null);
                ViewHolder mHolder = new ViewHolder();
                mHolder.leadCard = mView.findViewById(R.id.leadCard);
                mHolder.saleLeadCard = mView.findViewById(R.id.saleLeadCard);

                // Card visibility is set only at inflation. That is enough because lead_type does
                // not change after onCreateView.
                if(lead_type.equalsIgnoreCase("sale"))
                {
                    mHolder.leadCard.setVisibility(View.GONE);
                    mHolder.saleLeadCard.setVisibility(View.VISIBLE);
                }
                else
                {
                    mHolder.saleLeadCard.setVisibility(View.GONE);
                    mHolder.leadCard.setVisibility(View.VISIBLE);
                }

                mHolder.leadName = mView.findViewById(R.id.leadName);
                mHolder.saleLeadName = mView.findViewById(R.id.saleLeadName);

                mHolder.userName = mView.findViewById(R.id.userName);
                mHolder.saleUserName = mView.findViewById(R.id.saleUserName);

                mHolder.phoneNumber = mView.findViewById(R.id.phoneNumber);
                mHolder.salePhoneNumber = mView.findViewById(R.id.salePhoneNumber);

                mHolder.priority = mView.findViewById(R.id.priority);
                mHolder.salePriority = mView.findViewById(R.id.salePriority);

                mHolder.distanceToLead = mView.findViewById(R.id.distanceToLead);
                mHolder.saleDistanceToLead = mView.findViewById(R.id.saleDistanceToLead);

                mHolder.refName = mView.findViewById(R.id.refName);
                mHolder.saleRefName = mView.findViewById(R.id.saleRefName);

                mHolder.leadType = mView.findViewById(R.id.leadType);
                mHolder.saleLeadType = mView.findViewById(R.id.saleLeadType);

                mHolder.leadTypeIndicator = mView.findViewById(R.id.leadTypeIndicator);
                mHolder.saleLeadTypeIndicator = mView.findViewById(R.id.saleLeadTypeIndicator);

                mHolder.leadTypeLayout = mView.findViewById(R.id.leadTypeLayout);
                mHolder.saleLeadTypeLayout = mView.findViewById(R.id.saleLeadTypeLayout);
                // Hidden here once. Later binds only restyle this layout and never show it again.
                mHolder.saleLeadTypeLayout.setVisibility(View.GONE);

                mHolder.potential = mView.findViewById(R.id.potential);
                mHolder.salePotential = mView.findViewById(R.id.salePotential);

                mHolder.leadState = mView.findViewById(R.id.leadState);
                mHolder.saleLeadState = mView.findViewById(R.id.saleLeadState);

                mHolder.unsynced = mView.findViewById(R.id.unsynced);
                mHolder.saleUnsynced = mView.findViewById(R.id.saleUnsynced);

                mHolder.overdue = mView.findViewById(R.id.overdue);
                mHolder.saleOverdue = mView.findViewById(R.id.saleOverdue);

                mHolder.stateIndicator = mView.findViewById(R.id.stateIndicator);
                mHolder.saleStateIndicator = mView.findViewById(R.id.saleStateIndicator);

                mHolder.saleLastVisitDate = mView.findViewById(R.id.saleLastVisitDate);
                mHolder.lastVisitDate = mView.findViewById(R.id.lastVisitDate);

                mHolder.nextVisitDate = mView.findViewById(R.id.nextVisitDate);
                mHolder.saleNextVisitDate = mView.findViewById(R.id.saleNextVisitDate);

                mHolder.leadCompletionProgress = mView.findViewById(R.id.leadCompletionProgress);

                mHolder.saleProgressText = mView.findViewById(R.id.saleProgressText);
                mHolder.saleProgressBar = mView.findViewById(R.id.saleProgressBar);




                // The holder is stored on the view, so reused views skip all the lookups above.
                mView.setTag(mHolder);
            }
            ViewHolder mHolder = (ViewHolder) mView.getTag();

            mHolder.leadName.setText(row.getString("name"));
            mHolder.saleLeadName.setText(row.getString("name"));

            mHolder.userName.setText(row.getString("username"));
            mHolder.saleUserName.setText(row.getString("username"));

            // A negative id shows the unsynced marker, and zero or higher hides it. Both branches
            // set it, so a reused view never keeps the old state.
            if(row.getInt("id")<0)
            {
                mHolder.unsynced.setVisibility(View.VISIBLE);
                mHolder.saleUnsynced.setVisibility(View.VISIBLE);
            }

            else
            {
                mHolder.unsynced.setVisibility(View.GONE);
                mHolder.saleUnsynced.setVisibility(View.GONE);


            }

            // Mobile is preferred over phone, and "NA" is shown when neither field is present.
            if(row.hasField("mobile"))
            {
                mHolder.phoneNumber.setText(row.getString("mobile"));
                mHolder.salePhoneNumber.setText(row.getString("mobile"));

            }

            else if(row.hasField("phone"))
            {
                mHolder.phoneNumber.setText(row.getString("phone"));
                mHolder.salePhoneNumber.setText(row.getString("phone"));

            }

            else
            {
                mHolder.phoneNumber.setText("NA");
                mHolder.salePhoneNumber.setText("NA");

            }

            if(row.hasField("contact_name"))
            {
                mHolder.refName.setText(row.getString("contact_name"));
                mHolder.saleRefName.setText(row.getString("contact_name"));
            }

            else
            {
                mHolder.refName.setText("NA");
                mHolder.saleRefName.setText("NA");
            }

            // partner_type_id is a many-to-one reference. browse loads the linked record, and that
            // record's name is the type label.
            if(row.hasField("partner_type_id"))
            {
                OEDataRow partnerRecord = row.getM2ORecord("partner_type_id").browse();
                mHolder.leadType.setText(partnerRecord.getString("name"));
                mHolder.saleLeadType.setText(partnerRecord.getString("name"));
                mHolder.leadType.setVisibility(View.VISIBLE);
                mHolder.saleLeadType.setVisibility(View.VISIBLE);
            } else {
                mHolder.leadType.setVisibility(View.GONE);
                mHolder.saleLeadType.setVisibility(View.GONE);

            }

            // A midnight time is added to the stored value before getDisplayDay formats it. With
            // no completed visit, "No Visits" is shown.
            if(row.hasField("last_visit"))
            {
                mHolder.lastVisitDate.setText(OEDate.getDisplayDay(row.getString("last_visit")+" 00:00:00"));
                mHolder.saleLastVisitDate.setText(OEDate.getDisplayDay(row.getString("last_visit")+" 00:00:00"));
            }else
            {
                mHolder.lastVisitDate.setText("No Visits");
                mHolder.saleLastVisitDate.setText("No Visits");
            }

            if(row.hasField("next_visit"))
            {
                mHolder.nextVisitDate.setText(OEDate.getDisplayDay(row.getString("next_visit")+" 00:00:00"));
                mHolder.saleNextVisitDate.setText(OEDate.getDisplayDay(row.getString("next_visit")+" 00:00:00"));

            }
            else
            {
                mHolder.nextVisitDate.setText("No Visits");
                mHolder.saleNextVisitDate.setText("No Visits");
            }

            // Only positive latitude and longitude count as a location. Zero, negative or missing
            // values show "NA".
            if(row.hasField("lat") && row.hasField("lng") && row.getFloat("lat") > 0 && row.getFloat("lng") > 0)
            {
                // The double is turned into a float by way of its string form before it is passed
                // to the tracker.
                float lat = Float.parseFloat(Double.toString(row.getDouble("lat")));
                float lng = Float.parseFloat(Double.toString(row.getDouble("lng")));

                // Longitude is passed first, then latitude. A negative result is shown as "NA".
                int distMtr = MainActivity.getLocationTracker().getDistanceTo(lng, lat);

                // Under 1000 the metres are shown, so 850 gives "850 Mts". Otherwise kilometres
                // are shown, so 2350 gives roundFloat(2.35) with "KM".
                float distKm = distMtr / 1000f;
                if (distMtr < 0) {
                    mHolder.distanceToLead.setText("NA");
                    mHolder.saleDistanceToLead.setText("NA");
                } else if (distMtr < 1000) {
                    mHolder.distanceToLead.setText(MathHelper.roundFloat(distMtr) + " Mts");
                    mHolder.saleDistanceToLead.setText(MathHelper.roundFloat(distMtr) + " Mts");
                } else {
                    mHolder.distanceToLead.setText(MathHelper.roundFloat(distKm) + " KM");
                    mHolder.saleDistanceToLead.setText(MathHelper.roundFloat(distKm) + " KM");
                }

            }

            else
            {
                mHolder.distanceToLead.setText("NA");
                mHolder.saleDistanceToLead.setText("NA");
            }


            // The query's fallback value "Others" matches none of the three branches, so those
            // rows set no indicator drawable, tag background or colour here.
            if(row.hasField("entity_type"))
            {

                String entityType =row.getString("entity_type") ;


                if (entityType.equalsIgnoreCase("retailer")) {
                    mHolder.leadTypeIndicator.setImageDrawable(mContext.getResources().getDrawable(R.drawable.dealer));
                    mHolder.leadTypeLayout.setBackground(mContext.getResources().getDrawable(R.drawable.dealer_tag));
                    mHolder.leadType.setTextColor(mContext.getResources().getColor(R.color.dealer));

                    mHolder.saleLeadTypeIndicator.setImageDrawable(mContext.getResources().getDrawable(R.drawable.dealer));
                    mHolder.saleLeadTypeLayout.setBackground(mContext.getResources().getDrawable(R.drawable.dealer_tag));
                    mHolder.saleLeadType.setTextColor(mContext.getResources().getColor(R.color.dealer));


                } else if (entityType.equalsIgnoreCase("influencer")) {
                    mHolder.leadTypeIndicator.setImageDrawable(mContext.getResources().getDrawable(R.drawable.influencer));
                    mHolder.leadTypeLayout.setBackground(mContext.getResources().getDrawable(R.drawable.influencer_tag));
                    mHolder.leadType.setTextColor(mContext.getResources().getColor(R.color.influencer));

                    mHolder.saleLeadTypeIndicator.setImageDrawable(mContext.getResources().getDrawable(R.drawable.influencer));
                    mHolder.saleLeadTypeLayout.setBackground(mContext.getResources().getDrawable(R.drawable.influencer_tag));
                    mHolder.saleLeadType.setTextColor(mContext.getResources().getColor(R.color.influencer));


                } else if (entityType.equalsIgnoreCase("project")) {
                    mHolder.leadTypeIndicator.setImageDrawable(mContext.getResources().getDrawable(R.drawable.project_new));
                    mHolder.leadTypeLayout.setBackground(mContext.getResources().getDrawable(R.drawable.project_tag));
                    mHolder.leadType.setTextColor(mContext.getResources().getColor(R.color.project));

                    mHolder.saleLeadTypeIndicator.setImageDrawable(mContext.getResources().getDrawable(R.drawable.project_new));
                    mHolder.saleLeadTypeLayout.setBackground(mContext.getResources().getDrawable(R.drawable.project_tag));
                    mHolder.saleLeadType.setTextColor(mContext.getResources().getColor(R.color.project));

                }

            }

            // overdue is 1 when the earliest draft or started visit is dated before today. That
            // colours the next-visit date red and shows the overdue icon.
            if (row.hasField("overdue") && row.getInt("overdue") == 1)
            {
                mHolder.overdue.setVisibility(View.VISIBLE);
                mHolder.nextVisitDate.setTextColor(mContext.getResources().getColor(R.color.clear_red));

                mHolder.saleOverdue.setVisibility(View.VISIBLE);
                mHolder.saleNextVisitDate.setTextColor(mContext.getResources().getColor(R.color.clear_red));

            }
            else
            {
                mHolder.overdue.setVisibility(View.GONE);
                mHolder.nextVisitDate.setTextColor(mContext.getResources().getColor(R.color.colorHeading));

                mHolder.saleOverdue.setVisibility(View.GONE);
                mHolder.saleNextVisitDate.setTextColor(mContext.getResources().getColor(R.color.colorHeading));

            }

            // The stage name is shown upper-cased. An 'alert' stage named "new" is blue, any other
            // 'alert' stage is yellow, won is green and lost is pink. Other stage types get the
            // name but no restyle.
            if(row.hasField("stage_id"))
            {
                OEDataRow record = row.getM2ORecord("stage_id").browse();
                mHolder.leadState.setText(record.getString("name").toUpperCase());
                mHolder.saleLeadState.setText(record.getString("name").toUpperCase());
                mHolder.stateIndicator.setVisibility(View.VISIBLE);
                mHolder.saleStateIndicator.setVisibility(View.VISIBLE);

                if(record.getString("type").equalsIgnoreCase("alert"))
                {
                    if(record.getString("name").equalsIgnoreCase("new"))
                    {
                        mHolder.stateIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.blue_rounded));
                        mHolder.saleStateIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.blue_rounded));
                        mHolder.leadState.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                        mHolder.saleLeadState.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                    }
                    else
                    {
                        mHolder.stateIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_yellow));
                        mHolder.saleStateIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_yellow));

                        mHolder.leadState.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                        mHolder.saleLeadState.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                    }
                }

                else if(record.getString("type").equalsIgnoreCase("won"))
                {
                    mHolder.stateIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.green_rounded));
                    mHolder.saleStateIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.green_rounded));

                    mHolder.leadState.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                    mHolder.saleLeadState.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                }

                else if(record.getString("type").equalsIgnoreCase("lost"))
                {
                    mHolder.stateIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.red_rounded));
                    mHolder.saleStateIndicator.setBackground(mContext.getResources().getDrawable(R.drawable.red_rounded));

                    mHolder.leadState.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    mHolder.saleLeadState.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                }


            }

            else
            {
                mHolder.leadState.setText("");
                mHolder.saleLeadState.setText("");
                mHolder.stateIndicator.setVisibility(View.GONE);
                mHolder.saleStateIndicator.setVisibility(View.GONE);

            }

            if(row.hasField("planned_revenue"))
            {
                // planned_revenue is shown as stored, after the currency symbol. Without it, the
                // symbol is followed by "0".
                mHolder.potential.setText(MainActivity.currency_symbol+" "+row.getString("planned_revenue"));
                mHolder.salePotential.setText(MainActivity.currency_symbol+" "+row.getString("planned_revenue"));

            }
            else
            {
                mHolder.potential.setText(MainActivity.currency_symbol+" 0");
                mHolder.salePotential.setText(MainActivity.currency_symbol+" 0");

            }

            // Priority 1 is Hot, 2 is Warm and 3 is Cold. Zero or absent hides the badge. A value
            // above 3 shows the badge without setting its text or colour.
            if(row.hasField("priority") && row.getInt("priority") > 0) {
                mHolder.priority.setVisibility(View.VISIBLE);
                mHolder.salePriority.setVisibility(View.VISIBLE);
                if(row.getInt("priority") == 1)
                {
                    mHolder.priority.setText("Hot");
                    mHolder.salePriority.setText("Hot");
                    mHolder.priority.setBackground(mContext.getResources().getDrawable(R.drawable.red_rounded));
                    mHolder.salePriority.setBackground(mContext.getResources().getDrawable(R.drawable.red_rounded));
                }

                else if(row.getInt("priority") == 2)
                {
                    mHolder.priority.setText("Warm");
                    mHolder.salePriority.setText("Warm");
                    mHolder.priority.setBackground(mContext.getResources().getDrawable(R.drawable.orange_rounded));
                    mHolder.salePriority.setBackground(mContext.getResources().getDrawable(R.drawable.orange_rounded));
                }

                else if(row.getInt("priority") == 3)
                {
                    mHolder.priority.setText("Cold");
                    mHolder.salePriority.setText("Cold");
                    mHolder.priority.setBackground(mContext.getResources().getDrawable(R.drawable.cyan_rounded));
                    mHolder.salePriority.setBackground(mContext.getResources().getDrawable(R.drawable.cyan_rounded));
                }
            } else {
                mHolder.priority.setVisibility(View.GONE);
                mHolder.salePriority.setVisibility(View.GONE);
            }

            // Completion comes from param_json.entity_vals. Both counts must be present and
            // total_mandatory_items must be above 0. Otherwise both progress views are reset to 0
            // % in pink.
            if (row.hasField("param_json")) {

                // A param_json that is not valid JSON throws here, and the catch below shows the
                // alert.
                JSONObject jsonData  = new JSONObject(row.getString("param_json"));
                /** If JSON have entity_vals field */
                if (jsonData.has("entity_vals")) {
                    jsonData = jsonData.getJSONObject("entity_vals");
                    if ((jsonData.has("mandatory_filled")) && (jsonData.has("total_mandatory_items"))
                            && (jsonData.getInt("total_mandatory_items") > 0)) {

                        // whole-number percentage (integer division)
                        float percentageVal = jsonData.getInt("mandatory_filled") * 100
                                / jsonData.getInt("total_mandatory_items");

                        // For example, 3 filled out of 7 gives 300/7 = 42, stored as 42.0. The
                        // text then reads "42.0 %" and the pink branch applies.
                        mHolder.leadCompletionProgress.setProgress(percentageVal);
                        mHolder.saleProgressBar.setProgress(percentageVal);
                        mHolder.leadCompletionProgress.setText(percentageVal + " %");
                        mHolder.saleProgressText.setText(percentageVal + " %");

                        // The same thresholds as the summary: below 50 is pink, below 75 is
                        // yellow, and the rest is green. Both the donut and the bar get the
                        // colour.
                        if(percentageVal < 50) {
                            mHolder.leadCompletionProgress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.pinkProgress));
                            mHolder.leadCompletionProgress.setText(percentageVal + " %");
                            mHolder.leadCompletionProgress.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));

                            mHolder.saleProgressBar.setProgress(percentageVal);
                            mHolder.saleProgressBar.setProgressColor(mContext.getResources().getColor(R.color.pinkProgress));
                            mHolder.saleProgressText.setText(percentageVal + " %");
                            mHolder.saleProgressText.setTextColor( mContext.getResources().getColor(R.color.pinkProgress));

                        }
                        else if(percentageVal< 75) {
                            mHolder.leadCompletionProgress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.yellowProgress));
                            mHolder.leadCompletionProgress.setText(percentageVal + " %");
                            mHolder.leadCompletionProgress.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));

                            mHolder.saleProgressBar.setProgress(percentageVal);
                            mHolder.saleProgressBar.setProgressColor(mContext.getResources().getColor(R.color.yellowProgress));
                            mHolder.saleProgressText.setText(percentageVal + " %");
                            mHolder.saleProgressText.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                        }

                        else {
                            mHolder.leadCompletionProgress.setFinishedStrokeColor(mContext.getResources().getColor(R.color.greenProgress));
                            mHolder.leadCompletionProgress.setText(percentageVal + " %");
                            mHolder.leadCompletionProgress.setTextColor(mContext.getResources().getColor(R.color.greenProgress));

                            mHolder.saleProgressBar.setProgress(percentageVal);
                            mHolder.saleProgressBar.setProgressColor(mContext.getResources().getColor(R.color.greenProgress));
                            mHolder.saleProgressText.setText(percentageVal + " %");
                            mHolder.saleProgressText.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                        }
                    }

                    else {
                        mHolder.leadCompletionProgress.setProgress(0);
                        mHolder.leadCompletionProgress.setText("0 %");
                        mHolder.leadCompletionProgress.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));

                        mHolder.saleProgressBar.setProgress(0);
                        mHolder.saleProgressText.setText("0 %");
                        mHolder.saleProgressText.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));

                    }
                }
                else {
                    mHolder.leadCompletionProgress.setProgress(0);
                    mHolder.leadCompletionProgress.setText("0 %");
                    mHolder.leadCompletionProgress.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));

                    mHolder.saleProgressBar.setProgress(0);
                    mHolder.saleProgressText.setText("0 %");
                    mHolder.saleProgressText.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                }


            }
            else {
                mHolder.leadCompletionProgress.setProgress(0);
                mHolder.leadCompletionProgress.setText("0 %");
                mHolder.leadCompletionProgress.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));

                mHolder.saleProgressBar.setProgress(0);
                mHolder.saleProgressText.setText("0 %");
                mHolder.saleProgressText.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));

            }

        } catch (Exception e) {
            // An exception while binding one row shows an alert and returns the view as far as it
            // was bound.
            e.printStackTrace();
            BaseFragment.ShowAlertDialog(mContext, "Oops!", "Something went wrong . . .contact support team !");
        }
        return mView;
    }

    @Override
    public void onListViewItemClicked(OEDataRow row) {
        Bundle bundle = new Bundle();
        // Only the id and lead_type are passed. LeadDetails gets the rest itself from that id.
        bundle.putInt("id", row.getInt("id"));
        bundle.putString("lead_type", lead_type);
        new AppScope(mContext).main().startChildFragment(new LeadDetails(), bundle, false);
    }


    @Override
    public void raiseSyncFinish(Context mContext, Intent intent) {
        try {
            // Refreshes the list when a sync ends. A failure is reported with a short toast rather
            // than an alert.
            RefreshPage();
        } catch (Exception ex) {
            Toast.makeText(getActivity(), "Failed to refresh influencer list !!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds each child of both cards in the list item. Views prefixed "sale" belong to the sale
     * card, the others to the plain-lead card, and the bind fills both.
     */
    public class ViewHolder {
        public TextView userName;
        public TextView leadName;
        public TextView phoneNumber;
        public TextView refName;
        public TextView lastVisitDate;
        public TextView nextVisitDate;
        public ImageView overdue;
        public TextView potential;
        public TextView distanceToLead;
        public LinearLayout leadTypeLayout;
        public TextView leadState;
        public TextView saleUserName;
        public TextView saleLeadName;
        public TextView salePhoneNumber;
        public TextView saleRefName;
        public TextView saleLastVisitDate;
        public TextView saleNextVisitDate;
        public ImageView saleOverdue;
        public TextView saleDistanceToLead;
        public TextView saleLeadState;
        public ImageView leadTypeIndicator;
        public ImageView saleLeadTypeIndicator;
        public ImageView stateIndicator;
        public ImageView saleStateIndicator;
        public TextView leadType;
        public TextView saleLeadType;
        public DonutProgress leadCompletionProgress;
        public TextView saleProgressText;
        public RoundCornerProgressBar saleProgressBar;
        public TextView priority;
        public TextView salePriority;
        public TextView salePotential;
        public LinearLayout saleLeadTypeLayout;
        CardView leadCard;
        CardView saleLeadCard;
        public ImageView unsynced;
        public ImageView saleUnsynced;
    }
    @Override
    public String setFragmentTitle() {
        // "Sale Leads" for sale leads. Otherwise the label comes from LabelConfigModel.Leads.
        if(bundle != null && bundle.containsKey("lead_type") && bundle.getString("lead_type").equalsIgnoreCase("sale"))
        {
            return "Sale Leads";
        }
        return  LabelConfigModel.Leads;
    }

    /**
     * Returns one row per lead for the chosen user and lead type. Each row holds every lead column
     * plus the user name, last and next visit, an overdue flag and the entity type. Rows with a
     * next visit come first, in ascending order, then rows without one, with ties broken by
     * creation date.
     */
    private List<OEDataRow> fetchData(Bundle bundle) throws Exception {

        List<OEDataRow> rowData = new ArrayList<>();
        String entityTypeCond = "";

        if (bundle != null && bundle.containsKey("partner_filter"))
            entityTypeCond = " and rpt.type is '" + String.valueOf(bundle.getString("partner_filter")).replace("'", "''") + "'";

        String userCondition = " and cl.user_id = "+OEUser.current(mContext).getUserId();

        if(bundle != null && bundle.containsKey("user_id"))
            userCondition = " and cl.user_id = "+bundle.getInt("user_id");

        // leadCondition begins with WHERE, so the user and partner conditions appended after it
        // each start with "and".
        String leadCondition =" where cl.type != 'sale'";
        if(lead_type.equalsIgnoreCase("sale"))
            leadCondition =" where cl.type = 'sale'";

        // A is the latest completed visit planned on or before today. B is the earliest draft or
        // started visit at any date. overdue compares B.planned_time as text with today's day
        // string. Rows with no partner type get the entity_type "Others".
        Cursor myCursor = new LeadsDB(mContext).RawQuery("select cl.*,ru.user_name as username, A.planned_time as last_visit, B.planned_time as next_visit, case when B.planned_time < '" + OEDate.getLocalDay() + "' then 1 else 0 end" +
                " as overdue, coalesce(rpt.type ,\"Others\") as entity_type from crm_lead cl " +
                "  left join res_partner_type rpt on rpt.id = cl.partner_type_id " +
                "  left join res_users ru on ru.id = cl.user_id " +
                "  left join (select lead_id,max(planned_time) as planned_time from partner_visits where state = 'completed' and strftime('%Y-%m-%d',planned_time) <= '"+OEDate.getLocalDay()+"' group by lead_id) A on A.lead_id = cl.id " +
                "  left join (select lead_id,min(planned_time) as planned_time from partner_visits where (state = 'draft' or state = 'started') group by lead_id ) B on B.lead_id = cl.id " +
                leadCondition+" "+ userCondition +" " + entityTypeCond + " order by case when next_visit is null then 1 else 0 end, next_visit, cl.create_date ");
        // The model and default columns, plus the computed aliases from the select, define which
        // fields each row gets. An alias left out here is never copied into the row.
        List<OEColumn> columnSet = new LeadsDB(getActivity()).getModelColumns();
        columnSet.addAll(new LeadsDB(getActivity()).getDefaultCols());
        columnSet.add(new OEColumn("entity_type", "Entity Type", BaseFields.varchar(50)));
        columnSet.add(new OEColumn("last_visit", "Last Visit", BaseFields.varchar(50)));
        columnSet.add(new OEColumn("next_visit", "Next Visit", BaseFields.varchar(50)));

        columnSet.add(new OEColumn("overdue", "Overdue", BaseFields.integer()));
        columnSet.add(new OEColumn("username", "username", BaseFields.varchar(100)));

        if (myCursor.moveToFirst()) {
            do {
                OEDataRow row = new OEDataRow();        //single Row
                for (OEColumn col : columnSet) {
                    // Each field is read from the cursor by its column definition, so the select's
                    // column order does not matter here.
                    row.put(col.getName(), db(getActivity()).createRowData(col, myCursor));
                }
                rowData.add(row);
            } while (myCursor.moveToNext());
        }
        myCursor.close();
        return rowData;
    }


}
