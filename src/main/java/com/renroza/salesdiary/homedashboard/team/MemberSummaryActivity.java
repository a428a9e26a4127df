/*
 * Shows a summary table with one row per member of a sales team's child teams for one report
 * period. onCreate reads the team id and period dates from the launching intent. It then calls
 * initializeTableView, which builds column headers according to which modules ModulesConfig
 * reports as installed, runs one SQL query joining res_users with member_reports, and turns each
 * result row into a row header and a list of cells. The header list and each cell list are gated
 * by the same module checks in the same order, so a column added or moved in one place must be
 * mirrored in the other. The lists pass through a TableViewModel into the TableView adapter. A
 * pagination listener and a text watcher are declared to update the navigation controls and to
 * filter the table.
 */
package com.renroza.salesdiary.homedashboard.team;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.tableview.TableViewAdapter;
import com.renroza.salesdiary.tableview.TableViewListener;
import com.renroza.salesdiary.tableview.TableViewModel;
import com.renroza.salesdiary.tableview.model.Cell;
import com.renroza.salesdiary.tableview.model.ColumnHeader;
import com.renroza.salesdiary.tableview.model.RowHeader;
import com.renroza.salesdiary.util.MathHelper;
import com.evrencoskun.tableview.TableView;
import com.evrencoskun.tableview.adapter.AbstractTableAdapter;
import com.evrencoskun.tableview.filter.Filter;
import com.evrencoskun.tableview.pagination.Pagination;

import in.renroza.base.orm.OEDataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that hosts the member summary table; all table data is loaded during onCreate.
 */
public class MemberSummaryActivity extends Activity {

    /**
     * Pagination controls, bound from the summary layout in onCreate and updated by the
     * page-turned listener.
     */
    public ImageButton previousButton;

    public ImageButton nextButton;

    public EditText pageNumberField;

    public TextView tablePaginationDetails;

    private TableView mTableView;

    /**
     * Created in initializeTableView from the TableViewModel; its generic types fix the header and
     * cell model classes the table uses.
     */
    private AbstractTableAdapter<ColumnHeader, RowHeader, Cell> mTableViewAdapter;

    private Filter mTableFilter;

    /**
     * Report filters read from the intent extras. team_id selects the team passed to
     * getChildTeams, and the dates must equal a report's stored start and end dates exactly.
     */
    int team_id;
    String start_date;
    String end_date;
    String frequency;

    /**
     * Read by the page-turned listener for the current page and the page count.
     */
    private Pagination mPagination;

    /**
     *
     * Pagination listener. Used for refreshing current pagination details text.
     *
     */
    private Pagination.OnTableViewPageTurnedListener onTableViewPageTurnedListener =
            new Pagination.OnTableViewPageTurnedListener() {
                @Override
                public void onPageTurned(int numItems, int itemsCurrentStart, int itemsCurrentEnd) {
                    // Sets button visibility from the pagination state. On page 1 of 3, previous
                    // is hidden and next is shown; on page 3 of 3, next is hidden; with a single
                    // page, both are hidden.
                    int currentPage = mPagination.getCurrentPage();
                    int pageCount = mPagination.getPageCount();

                    // Both buttons are reset to visible first, so that turning away from an edge
                    // page brings back the button that was hidden there.
                    previousButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                    if(currentPage == 1 && pageCount == 1){
                        previousButton.setVisibility(View.INVISIBLE);
                        nextButton.setVisibility(View.INVISIBLE);
                    }
                    if(currentPage == 1){
                        previousButton.setVisibility(View.INVISIBLE);
                    }
                    if(currentPage == pageCount){
                        nextButton.setVisibility(View.INVISIBLE);
                    }

                    // Fills the details string resource with the current page and the first and
                    // last item positions being shown.
                    tablePaginationDetails.setText(getString(R.string.table_pagination_details,
                            String.valueOf(currentPage), String.valueOf(itemsCurrentStart),
                            String.valueOf(itemsCurrentEnd)));
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, otherwise every lookup
        // returns null.
        setContentView(R.layout.summary);

        View container=findViewById(R.id.table_test_container);
        previousButton = (ImageButton) findViewById(R.id.previous_button);
        nextButton = (ImageButton) findViewById(R.id.next_button);
        pageNumberField = (EditText) findViewById(R.id.page_number_text);
        tablePaginationDetails = (TextView) findViewById(R.id.table_details);

        // The container is hidden at start, and nothing in this class shows it again.
        container.setVisibility(View.GONE);
        // Any exception while reading extras or building the table is only logged, leaving the
        // screen with whatever was set up so far.
        try
        {
            Bundle bundle=getIntent().getExtras();
            if(bundle!=null)
            {
                // A missing or non-positive team_id becomes 0, which is then passed to
                // getChildTeams.
                if(bundle.containsKey("team_id") && bundle.getInt("team_id") > 0)
                {
                    team_id=bundle.getInt("team_id");
                }
                else
                {
                    team_id = 0;
                }

                // Absent or blank dates and frequency are normalised to empty strings, so the
                // query compares against '' rather than null.
                if(bundle.containsKey("start_date") &&!bundle.getString("start_date").equalsIgnoreCase(""))
                {
                    start_date=bundle.getString("start_date");
                }
                else
                {
                    start_date="";
                }

                if(bundle.containsKey("end_date")&& bundle.getString("end_date")!=null &&!bundle.getString("end_date").equalsIgnoreCase(""))
                {
                    end_date=bundle.getString("end_date");
                }
                else
                {
                    end_date="";
                }

                if(bundle.containsKey("frequency")&& bundle.getString("frequency")!=null &&!bundle.getString("frequency").equalsIgnoreCase(""))
                {
                    frequency=bundle.getString("frequency");
                }
                else
                {
                    frequency="";
                }
            }
            // mTableView must be assigned before initializeTableView runs, because that method
            // calls setAdapter on it.
            mTableView = (TableView) findViewById(R.id.tableview);
            initializeTableView();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Doubles single quotes so the value can be embedded in a quoted SQL literal.
     */
    private static String escapeSql(String value) {
        // Null passes through unchanged. For example, it's becomes it''s, which SQL reads back as
        // the original text inside a single-quoted literal.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * This method is used to create Table view
     */
    private void initializeTableView() {
        // The three lists are filled inside the try but are still handed to the model after a
        // failure, so an error yields a table with whatever headers and rows were added before it.
        List<RowHeader> rowHeaders = new ArrayList<>();
        List<ColumnHeader> columnHeaders = new ArrayList<>();
        List<List<Cell>> cellList = new ArrayList<>();
        try
        {
            // Headers are added in display order. Each optional group is guarded by the same
            // ModulesConfig check used for the cells below, so the header count equals the cell
            // count per row for any combination of installed modules.
            columnHeaders.add(new ColumnHeader("h1", "Att."));
            columnHeaders.add(new ColumnHeader("h2", "TC"));
            columnHeaders.add(new ColumnHeader("h3", "VC"));
            columnHeaders.add(new ColumnHeader("h4", "PC"));
            columnHeaders.add(new ColumnHeader("h4", "NV"));
            columnHeaders.add(new ColumnHeader("h5", "Rev \n Target"));
            columnHeaders.add(new ColumnHeader("h6", "Rev \n Achieved"));
            columnHeaders.add(new ColumnHeader("h7", "Rev \n Remain"));
            if(ModulesConfig.IsInstalled("feature_monthly_performance", this))
                columnHeaders.add(new ColumnHeader("h8", "Monthly \n Target"));
            if(ModulesConfig.IsInstalled("feature_focus_product", this))
            {
                columnHeaders.add(new ColumnHeader("h9", "Focus \n Target"));
                columnHeaders.add(new ColumnHeader("h10", "Focus \n Achieved"));
                columnHeaders.add(new ColumnHeader("h11", "Focus \n Remain"));
            }
            if(ModulesConfig.IsInstalled("feature_greencall", this))
                columnHeaders.add(new ColumnHeader("h12", "Green \n Call"));
            if(ModulesConfig.IsInstalled("module_primary_order", this))
            {
                columnHeaders.add(new ColumnHeader("h13", "Primary \n Target"));
                columnHeaders.add(new ColumnHeader("h14", "Primary \n Achieved"));
                columnHeaders.add(new ColumnHeader("h15", "Primary \n Remain"));
            }
            if(ModulesConfig.IsInstalled("module_attendance", this))
            {
                columnHeaders.add(new ColumnHeader("h16", "Present"));
                columnHeaders.add(new ColumnHeader("h17", "Leave"));
                columnHeaders.add(new ColumnHeader("h18", "Absent"));
                columnHeaders.add(new ColumnHeader("h19", "Weekly Off"));
            }
            columnHeaders.add(new ColumnHeader("h20", "Total \n Qty"));
            // Unlike the other groups, the unscheduled-order columns appear only when
            // feature_scheduled_orders is not installed.
            if(!ModulesConfig.IsInstalled("feature_scheduled_orders", this))
            {
                columnHeaders.add(new ColumnHeader("h21", "Unshedule \n Order"));
                columnHeaders.add(new ColumnHeader("h22", "Unshedule \n Qty"));
            }
            columnHeaders.add(new ColumnHeader("h23", "Outlet \n Count"));
            columnHeaders.add(new ColumnHeader("h24", "Distributor \n Count"));
            columnHeaders.add(new ColumnHeader("h25", "Beat \n Count"));
            columnHeaders.add(new ColumnHeader("h26", "New \n Retailer"));
            columnHeaders.add(new ColumnHeader("h27", "Schedule \n Days"));

            // Builds a comma-separated id list for the IN clause; for example, child teams 4, 7
            // and 9 give "4,7,9", with the first id written without a leading comma.
            String team_ids = "";
            SalesTeamDB teamDB = new SalesTeamDB(this);
            List<OEDataRow> teamsList = teamDB.getChildTeams(team_id);
            for(int i =0; i < teamsList.size(); i++)
            {
                if(i == 0)
                {
                    team_ids = teamsList.get(i).getInt("id")+"";
                }
                else {
                    team_ids += ","+teamsList.get(i).getInt("id");
                }
            }

            // Selects active users in those teams whose member_reports row has exactly the given
            // start and end dates. Because the date conditions test mr columns in the WHERE
            // clause, users without such a report are excluded despite the LEFT JOIN. The column
            // positions here are what the cursor indexes below rely on.
            String memberQuery = "SELECT u.user_name, mr.tc, mr.dc, mr.bc, mr.nrc, mr.st, mr.sa, mr.pt, mr.pa, mr.sd, mr.vc, mr.gcc, mr.present, mr.leave, mr.absent, mr.weekly_off, mr.total_working_days, mr.src, mr.pc, mr.nv, mr.focus_target, mr.focus_achieved_value, mr.focus_achieved_qty, mr.sq, mr.uo, mr.uoq, mr.ruq, mr.usruq, mr.faruq, mr.ftruq, mr.mt FROM res_users AS u " +
                    "LEFT JOIN member_reports AS mr ON mr.member_id = u.id WHERE u.sale_team_id in ("+team_ids+") and u.active = 'true' and mr.start_date = '"+escapeSql(start_date)+"' and mr.end_date = '"+escapeSql(end_date)+"'";

            Cursor teamSummaryCursor = new ResUsersDB(this).RawQuery(memberQuery);
            // The finally block closes the cursor even when building a row throws.
            try {
            if(teamSummaryCursor.getCount() > 0)
            {
                if(teamSummaryCursor.moveToFirst())
                {
                    do{
                        // Row header and cell ids are built from i, which is reset to 0 for every
                        // row.
                        int i = 0;
                        String member_Name=teamSummaryCursor.getString(0);
                        int tc = teamSummaryCursor.getInt(1);
                        int dc = teamSummaryCursor.getInt(2);
                        int bc = teamSummaryCursor.getInt(3);
                        int nrc = teamSummaryCursor.getInt(4);
                        int st = teamSummaryCursor.getInt(5);
                        int sa = teamSummaryCursor.getInt(6);
                        int pt = teamSummaryCursor.getInt(7);
                        int pa = teamSummaryCursor.getInt(8);
                        int sd = teamSummaryCursor.getInt(9);
                        int vc = teamSummaryCursor.getInt(10);
                        int gcc = teamSummaryCursor.getInt(11);
                        int present = teamSummaryCursor.getInt(12);
                        int leave = teamSummaryCursor.getInt(13);
                        int absent = teamSummaryCursor.getInt(14);
                        int weekly_off = teamSummaryCursor.getInt(15);
                        int total_working_days = teamSummaryCursor.getInt(16);
                        int src = teamSummaryCursor.getInt(17);
                        int pc = teamSummaryCursor.getInt(18);
                        int nv = teamSummaryCursor.getInt(19);
                        // focus_target is read as an integer and widened to double, so that it can
                        // later be replaced by the converted ftruq value.
                        double focus_target = teamSummaryCursor.getInt(20);
                        int focus_achived_value = teamSummaryCursor.getInt(21);
                        int focus_achived_qty = teamSummaryCursor.getInt(22);
                        int sq = teamSummaryCursor.getInt(23);
                        int uo = teamSummaryCursor.getInt(24);
                        double uoq = teamSummaryCursor.getDouble(25);
                        double ruq = teamSummaryCursor.getDouble(26);
                        double ruom = teamSummaryCursor.getDouble(27);
                        double faruq = teamSummaryCursor.getDouble(28);
                        double ftruq = teamSummaryCursor.getDouble(29);
                        int mt = teamSummaryCursor.getInt(30);

                        // Each row header and its cell list are both inserted at index 0, so they
                        // stay paired while the table lists rows in reverse of cursor order.
                        rowHeaders.add(0, new RowHeader(i + "", member_Name));

                        List<Cell> list = new ArrayList<>();
                        // Attendance uses integer division: 18 present of 22 working days gives
                        // 1800/22 = 81, shown as 81%. Zero working days shows 0% instead of
                        // dividing by zero.
                        if(total_working_days != 0) {
                            int attpercent = present*100/total_working_days;
                            list.add(new Cell(i + "0", attpercent+"%"));
                        }
                        else
                        {
                            list.add(new Cell(i + "0", "0%"));
                        }
                        list.add(new Cell(i + "0", src+""));
                        list.add(new Cell(i + "0", vc+""));
                        list.add(new Cell(i + "0", pc+""));
                        if(nv > 0)
                            list.add(new Cell(i + "0", nv+""));
                        else
                            list.add(new Cell(i + "0", "0"));
                        list.add(new Cell(i + "0", st+""));
                        list.add(new Cell(i + "0", sa+""));
                        // Remaining revenue is clamped at zero; for example, target 1000 and
                        // achieved 1200 give -200, which is shown as 0.
                        int revRemain = st - sa;
                        if(revRemain > 0)
                            list.add(new Cell(i + "0", revRemain+""));
                        else
                            list.add(new Cell(i + "0", 0+""));
                        if(ModulesConfig.IsInstalled("feature_monthly_performance", this))
                            list.add(new Cell(i + "0", mt+""));
                        if(ModulesConfig.IsInstalled("feature_focus_product", this)) {
                            // The achieved focus figure depends on the installed features. With
                            // both the quantity and report-UoM features, it is the converted
                            // quantity, paired with the converted target. With only the quantity
                            // feature, it is the raw quantity. Otherwise it is the value.
                            Double actuaFa;
                            if (ModulesConfig.IsInstalled("feature_focus_product_qty", this)) {
                                if (ModulesConfig.IsInstalled("feature_display_report_uom", this)) {
                                    actuaFa = faruq;
                                    focus_target = ftruq;
                                }
                                else {
                                    actuaFa = (double) focus_achived_qty;
                                }
                            }
                            else
                                actuaFa = (double) focus_achived_value;

                            // These cells print doubles, so a target of 50 and an achieved figure
                            // of 20 show as 50.0, 20.0 and a remainder of 30.0. A remainder of
                            // zero or less shows 0.
                            list.add(new Cell(i + "0", focus_target+""));
                            list.add(new Cell(i + "0", actuaFa+""));
                            if((focus_target-actuaFa) <= 0)
                                list.add(new Cell(i + "0", 0+""));
                            else
                                list.add(new Cell(i + "0", focus_target-actuaFa+""));
                        }
                        if(ModulesConfig.IsInstalled("feature_greencall", this))
                            list.add(new Cell(i + "0", gcc+""));
                        if(ModulesConfig.IsInstalled("module_primary_order", this))
                        {
                            list.add(new Cell(i + "0", pt+""));
                            list.add(new Cell(i + "0", pa+""));
                            // Primary remaining is clamped at zero in the same way as revenue
                            // remaining.
                            int pr = pt - pa;
                            if(pr <= 0)
                                list.add(new Cell(i + "0", 0 + ""));
                            else
                                list.add(new Cell(i + "0", pr + ""));
                        }
                        if(ModulesConfig.IsInstalled("module_attendance", this))
                        {
                            list.add(new Cell(i + "0", present+""));
                            list.add(new Cell(i + "0", leave+""));
                            list.add(new Cell(i + "0", absent+""));
                            list.add(new Cell(i + "0", weekly_off+""));
                        }
                        // When report UoM display is on, this cell shows the converted quantity
                        // rounded to two places; otherwise it shows sq.
                        if(ModulesConfig.IsInstalled("feature_display_report_uom", this))
                        {
                            list.add(new Cell(i + "0", MathHelper.round(ruq, 2).toString()));
                        }
                        else
                        {
                            list.add(new Cell(i + "0", sq+""));
                        }
                        if(!ModulesConfig.IsInstalled("feature_scheduled_orders", this)) {
                            list.add(new Cell(i + "0", uo + ""));
                            // Under the same report-UoM flag, the unscheduled quantity switches
                            // between the converted value and the raw quantity rounded to two
                            // places.
                            if (ModulesConfig.IsInstalled("feature_display_report_uom", this))
                                list.add(new Cell(i + "0", ruom + ""));
                            else
                                list.add(new Cell(i + "0", MathHelper.round(uoq, 2) + ""));
                        }
                        // The last five cells fill the last five header columns in positional
                        // order.
                        list.add(new Cell(i + "0", tc+""));
                        list.add(new Cell(i + "0", dc+""));
                        list.add(new Cell(i + "0", bc+""));
                        list.add(new Cell(i + "0", nrc+""));
                        list.add(new Cell(i + "0", sd+""));

                        cellList.add(0, list);
                    }while(teamSummaryCursor.moveToNext());
                }
            }
            } finally {
                teamSummaryCursor.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The model, adapter and listener are set up even when the query failed, so an empty table
        // is shown rather than none.
        TableViewModel tvm = new TableViewModel(MemberSummaryActivity.this, rowHeaders, columnHeaders, cellList);
        mTableViewAdapter = new TableViewAdapter(this, tvm, "Salesman");
        mTableView.setAdapter(mTableViewAdapter);
        mTableView.setTableViewListener(new TableViewListener(mTableView));
        // setAllItems supplies the header, row and cell lists that the adapter renders.
        mTableViewAdapter.setAllItems(tvm.getColumnHeaderList(), tvm.getRowHeaderList(), tvm.getCellList());
    }
    /**
     * Filters the table on every text change
     */
    private TextWatcher mSearchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each change reruns the filter with the full current text, not only the changed part.
            filterTable(String.valueOf(s));
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };
    /**
     *  @param filterText is the keyword to search
     */
    public void filterTable(String filterText) {
        // Passes the keyword to the table filter; the search watcher above calls this on each text
        // change.
        mTableFilter.set(filterText);
    }
}
