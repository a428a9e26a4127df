/*
 * Shows a summary table for one sales team and its direct child teams over one report period.
 * onCreate reads the team id and period bounds from the launching intent's extras, hides the
 * pagination area, then calls initializeTableView. That method builds the column headers, queries
 * the report row of each matching team, and turns each result row into a row header and a list of
 * cells. ModulesConfig feature checks decide which columns appear, and the headers and every cell
 * list are built under the same checks in the same order, so each cell lines up with its header.
 */
package com.renroza.salesdiary.homedashboard.team;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.main.ModulesConfig;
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

import java.util.ArrayList;
import java.util.List;

public class TeamSummaryActivity extends Activity {

    private TableView mTableView;
    /**
     * Holds the id from the extras only when it is positive and otherwise 0. The query matches
     * this team and every team whose parent_id equals it.
     */
    int team_id;
    /**
     * The dates are compared as exact text with the stored report period, so they must match the
     * stored format. If the intent carries no extras they stay null, and String.valueOf turns them
     * into the text null inside the query.
     */
    String start_date,end_date,frequency;

    public ImageButton previousButton, nextButton;
    public EditText pageNumberField;
    public TextView tablePaginationDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.summary);

        //table_tab_pagination details
        View tableContainer = findViewById(R.id.table_test_container);
        // The pagination controls are stored in these fields, but their container is hidden just
        // below, so none of them are shown on this screen.
        previousButton = (ImageButton)findViewById(R.id.previous_button);
        nextButton = (ImageButton)findViewById(R.id.next_button);
        pageNumberField = (EditText)findViewById(R.id.page_number_text);
        tablePaginationDetails = (TextView)findViewById(R.id.table_details);
        //hide pagination of table
        tableContainer.setVisibility(View.GONE);


        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // A missing, zero or negative team_id is stored as 0.
                if (extras.containsKey("team_id") && extras.getInt("team_id") > 0 ) {
                    this.team_id = extras.getInt("team_id");
                } else {
                    this.team_id = 0;
                }
                // An empty start date is treated like a missing one and stored as an empty string.
                if (extras.containsKey("start_date") && !extras.getString("start_date").equalsIgnoreCase("") ) {
                    this.start_date = extras.getString("start_date");
                } else {
                    this.start_date = "";
                }
                if (extras.containsKey("end_date") && extras.getString("end_date") != null && !extras.getString("end_date").equalsIgnoreCase("") ) {
                    this.end_date = extras.getString("end_date");
                } else {
                    this.end_date = "";
                }
                if (extras.containsKey("frequency") && extras.getString("frequency") != null && !extras.getString("frequency").equalsIgnoreCase("") ) {
                    this.frequency = extras.getString("frequency");
                } else {
                    this.frequency = "";
                }
            }
            // Any exception from reading the extras or building the table is caught and printed,
            // and the activity stays open with whatever the table view already holds.
            mTableView = (TableView) findViewById(R.id.tableview);
            initializeTableView();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the three lists the table model needs: row headers (one per team), column headers,
     * and one list of cells per team. It then binds them to mTableView through a TableViewModel
     * and a TableViewAdapter. A failure at any step is printed and leaves the table unbound.
     */
    private void initializeTableView() {
        List<RowHeader> rowHeaderList = new ArrayList<>();
        List<ColumnHeader> columnHeaderList = new ArrayList<>();
        List<List<Cell>> cellList = new ArrayList<>();

        List<Cell> cellt;

        try {

            // The order of headers fixes the column order, and the cell loop below must append
            // cells in exactly this order and under the same feature checks. Adding a header here
            // without a matching cell there would shift every later column.
            columnHeaderList.add(new ColumnHeader("h1", "Att."));
            columnHeaderList.add(new ColumnHeader("h2", "TC"));
            columnHeaderList.add(new ColumnHeader("h3", "VC"));
            columnHeaderList.add(new ColumnHeader("h4", "PC"));
            columnHeaderList.add(new ColumnHeader("h4", "NV"));

            columnHeaderList.add(new ColumnHeader("h5", "Rev \n Target"));
            columnHeaderList.add(new ColumnHeader("h6", "Rev \n Achieved"));
            columnHeaderList.add(new ColumnHeader("h7", "Rev \n Remain"));
            // Adds three focus columns. The loop adds three matching focus cells under the same
            // check.
            if(ModulesConfig.IsInstalled("feature_focus_product", this))
            {
                columnHeaderList.add(new ColumnHeader("h8", "Focus \n Target"));
                columnHeaderList.add(new ColumnHeader("h9", "Focus \n Achieved"));
                columnHeaderList.add(new ColumnHeader("h10", "Focus \n Remain"));
            }

            if(ModulesConfig.IsInstalled("feature_greencall", this))
            {
                columnHeaderList.add(new ColumnHeader("h11", "Green \n Call"));
            }

            if(ModulesConfig.IsInstalled("module_primary_order", this))
            {
                columnHeaderList.add(new ColumnHeader("h12", "Primary \n Target"));
                columnHeaderList.add(new ColumnHeader("h13", "Primary \n Achieved"));
                columnHeaderList.add(new ColumnHeader("h14", "Primary \n Remain"));
            }

            if(ModulesConfig.IsInstalled("module_attendance", this))
            {
                columnHeaderList.add(new ColumnHeader("h16", "Present"));
                columnHeaderList.add(new ColumnHeader("h17", "Leave"));
                columnHeaderList.add(new ColumnHeader("h18", "Absent"));
                columnHeaderList.add(new ColumnHeader("h19", "Weekly Off"));
            }

            columnHeaderList.add(new ColumnHeader("h20", "Total \n Qty"));

            // The check is negated: the two unscheduled order columns appear only when the
            // scheduled orders feature is not installed.
            if(!ModulesConfig.IsInstalled("feature_scheduled_orders", this)) {
                columnHeaderList.add(new ColumnHeader("h21", "Unshedule \n Order"));
                columnHeaderList.add(new ColumnHeader("h22", "Unshedule \n Qty"));
            }

            columnHeaderList.add(new ColumnHeader("h23", "Outlet \n Count"));
            columnHeaderList.add(new ColumnHeader("h24", "Distributor \n Count"));
            columnHeaderList.add(new ColumnHeader("h25", "Beat \n Count"));
            columnHeaderList.add(new ColumnHeader("h26", "Member \n Count"));
            columnHeaderList.add(new ColumnHeader("h26", "New \n Retailer"));

            // The loop reads the selected columns by position (0 to 34), so inserting or
            // reordering a column here means updating every cursor getter index below.
            String q = "SELECT t.name, tr.ctc, tr.bc, tr.dc, tr.tmc, u.mobilenumber, tr.sa, tr.st,";
            q += " tr.pa, tr.pt, tr.sd, tr.vc, tl.name, u.id, tr.tc, tr.gcc,";
            q += " tr.present, tr.leave, tr.absent, tr.weekly_off, tr.total_working_days,";
            q += " tr.src, tr.pc, tr.nv, tr.focus_target, tr.focus_achieved_value, tr.focus_achieved_qty, tr.sq, tr.uo, tr.uoq, tr.ruq, tr.nrc, tr.usruq, tr.faruq, tr.ftruq ";
            q += " FROM crm_team AS t";
            q += " LEFT JOIN res_users AS u ON u.id = t.user_id";
            // The WHERE clause tests tr.start_date and tr.end_date, so a team with no team_reports
            // row for exactly this period yields no result row despite the LEFT JOIN.
            q += " LEFT JOIN team_reports as tr ON tr.team_id = t.id";
            q += " LEFT JOIN team_level as tl ON t.level_id = tl.id";
            // team_id is an int, so it is joined into the SQL directly. Only the team and its
            // immediate children match, not deeper levels.
            q += " WHERE (t.id = " + this.team_id + " or t.parent_id = " + this.team_id + ")";
            // quotes in the dates are doubled so they stay inside the SQL string literals
            q += " and tr.start_date = '" + String.valueOf(this.start_date).replace("'", "''") + "' and tr.end_date = '" + String.valueOf(this.end_date).replace("'", "''") + "'";

            Cursor cursor = new SalesTeamDB(this).RawQuery(q);
            // With zero rows the lists stay empty and the table is still bound below, showing only
            // the column headers.
            if (cursor.getCount() > 0) {
                try {

                    if (cursor.moveToFirst()) {
                        // i is both the list position and the row header id, so row headers and
                        // cell lists stay paired by index.
                        int i = 0;
                        do {

                            String name = cursor.getString(0);
                            int ctc = cursor.getInt(1);
                            int bc = cursor.getInt(2);
                            int dc = cursor.getInt(3);
                            int tmc = cursor.getInt(4);
                            String phone = cursor.getString(5);
                            // Revenue and primary amounts are read as int and widened to long, so
                            // the later target minus achieved subtractions are done in long.
                            long sa = cursor.getInt(6);
                            long st = cursor.getInt(7);
                            long pa = cursor.getInt(8);
                            long pt = cursor.getInt(9);
                            int sd = cursor.getInt(10);
                            int vc = cursor.getInt(11);
                            String position = cursor.getString(12);
                            int id = cursor.getInt(13);
                            int tc = cursor.getInt(14);
                            int gcc = cursor.getInt(15);
                            int present = cursor.getInt(16);
                            int leave = cursor.getInt(17);
                            int absent = cursor.getInt(18);
                            int weekly_off = cursor.getInt(19);
                            int total_working_days = cursor.getInt(20);
                            int src = cursor.getInt(21);
                            int pc = cursor.getInt(22);
                            int nv = cursor.getInt(23);
                            double focus_target = cursor.getInt(24);
                            int focus_achieved_value = cursor.getInt(25);
                            int focus_achieved_qty = cursor.getInt(26);
                            int sq = cursor.getInt(27);
                            int uo = cursor.getInt(28);
                            double uoq = cursor.getDouble(29);
                            double ruq = cursor.getDouble(30);
                            int nrc = cursor.getInt(31);
                            double usruq = cursor.getDouble(32);
                            double faruq = cursor.getDouble(33);
                            double ftruq = cursor.getDouble(34);

                            // Row header text is the team name from column 0. Adding at index i
                            // appends, because i always equals the current list size.
                            rowHeaderList.add(i, new RowHeader(String.valueOf(i), name));

                            cellt = new ArrayList<>();

                            // Attendance percent uses integer division. For example, present 18
                            // and 22 working days gives 1800 / 22 = 81, shown as 81%. Zero working
                            // days would divide by zero, so it shows 0% instead.
                            if (total_working_days != 0) {
                                cellt.add(new Cell(i + "0", (100 * present / total_working_days) + "%"));
                            } else {
                                cellt.add(new Cell(i + "0", "0%"));
                            }

                            // These four cells fill the TC, VC, PC and NV columns from src, vc, pc
                            // and nv. tc itself goes to the Outlet Count column near the end.
                            cellt.add(new Cell(i + "0", String.valueOf(src)));
                            cellt.add(new Cell(i + "0", String.valueOf(vc)));
                            cellt.add(new Cell(i + "0", String.valueOf(pc)));
                            // A zero or negative nv shows as 0.
                            if (nv > 0) {
                                cellt.add(new Cell(i + "0", String.valueOf(nv)));
                            } else {
                                cellt.add(new Cell(i + "0", String.valueOf(0)));
                            }

                            cellt.add(new Cell(i + "0", String.valueOf(st)));
                            cellt.add(new Cell(i + "0", String.valueOf(sa)));

                            // Remaining revenue is target minus achieved, for example 50000 -
                            // 42000 = 8000. Over-achievement gives a negative value, which shows
                            // as 0.
                            long sremain = st - sa;
                            if (sremain > 0) {
                                cellt.add(new Cell(i + "0", String.valueOf(sremain)));
                            } else {
                                cellt.add(new Cell(i + "0", String.valueOf(0)));
                            }



                            // The target cell shows ftruq only when both the quantity and report
                            // UOM features are installed. Otherwise it shows focus_target and
                            // copies it into ftruq, so the remaining cell is always computed from
                            // the target that was displayed.
                            if(ModulesConfig.IsInstalled("feature_focus_product", this)) {
                                double ftaqy = 0;
                                if (ModulesConfig.IsInstalled("feature_focus_product_qty", this)) {
                                    if (ModulesConfig.IsInstalled("feature_display_report_uom", this)) {
                                        cellt.add(new Cell(i + "0", String.valueOf(ftruq)));
                                    } else {
                                        cellt.add(new Cell(i + "0", String.valueOf(focus_target)));
                                        ftruq = focus_target;
                                    }

                                } else {
                                    cellt.add(new Cell(i + "0", String.valueOf(focus_target)));
                                    ftruq = focus_target;

                                }
                                // Achieved focus is faruq when the quantity and UOM features are
                                // both on, focus_achieved_qty when only quantity is on, and
                                // focus_achieved_value otherwise.
                                if (ModulesConfig.IsInstalled("feature_focus_product_qty", this)) {
                                    if (ModulesConfig.IsInstalled("feature_display_report_uom", this)) {
                                        ftaqy = faruq;
                                    } else {
                                        ftaqy = focus_achieved_qty;
                                    }

                                } else {
                                    ftaqy = focus_achieved_value;

                                }
                                cellt.add(new Cell(i + "0", String.valueOf(ftaqy)));

                                // Remaining focus is rounded to two places, for example 120.5 -
                                // 100.25 = 20.25. A value of zero or less shows as 0.
                                if (ftruq - ftaqy > 0) {
                                    cellt.add(new Cell(i + "0", String.valueOf(MathHelper.round(ftruq - ftaqy, 2))));
                                } else {
                                    cellt.add(new Cell(i + "0", String.valueOf(0)));
                                }
                            }

                            // One green call cell, matching the single header added under the same
                            // check.
                            if(ModulesConfig.IsInstalled("feature_greencall", this)) {
                                cellt.add(new Cell(i + "0", String.valueOf(gcc)));
                            }


                            if(ModulesConfig.IsInstalled("module_primary_order", this)) {
                                cellt.add(new Cell(i + "0", String.valueOf(pt)));
                                cellt.add(new Cell(i + "0", String.valueOf(pa)));

                                // Remaining primary is target minus achieved, for example 900 -
                                // 1000 = -100, which is not positive and shows as 0.
                                long premain = pt - pa;
                                if (premain <= 0) {
                                    cellt.add(new Cell(i + "0", String.valueOf(0)));
                                } else {
                                    cellt.add(new Cell(i + "0", String.valueOf(premain)));
                                }
                            }

                            // Four attendance counts in the same order as the Present, Leave,
                            // Absent and Weekly Off headers.
                            if(ModulesConfig.IsInstalled("module_attendance", this)) {
                                cellt.add(new Cell(i + "0", String.valueOf(present)));
                                cellt.add(new Cell(i + "0", String.valueOf(leave)));
                                cellt.add(new Cell(i + "0", String.valueOf(absent)));
                                cellt.add(new Cell(i + "0", String.valueOf(weekly_off)));

                            }

                            // The single Total Qty column shows sq as stored, or ruq rounded to
                            // two places when the report UOM feature is installed. Exactly one
                            // cell is added either way, matching the one header.
                            if(!ModulesConfig.IsInstalled("feature_display_report_uom", this)) {
                                cellt.add(new Cell(i + "0", String.valueOf(sq)));
                            }
                            else{
                                cellt.add(new Cell(i + "0", MathHelper.round(ruq,2).toString()));
                            }

                            // Two cells for the two unscheduled headers: the order count, then the
                            // quantity. The quantity comes from usruq when the report UOM feature
                            // is installed, otherwise uoq rounded to two places.
                            if(!ModulesConfig.IsInstalled("feature_scheduled_orders", this)) {
                                cellt.add(new Cell(i + "0", String.valueOf(uo)));
                                if(ModulesConfig.IsInstalled("feature_display_report_uom", this)) {
                                    cellt.add(new Cell(i + "0", String.valueOf(usruq)));
                                }
                                else{
                                    cellt.add(new Cell(i + "0", String.valueOf(MathHelper.round(uoq,2))));
                                }
                            }

                            // The last five cells fill the Outlet, Distributor, Beat, Member and
                            // New Retailer columns from tc, dc, bc, tmc and nrc, in that order.
                            cellt.add(new Cell(i + "0", String.valueOf(tc)));
                            cellt.add(new Cell(i + "0", String.valueOf(dc)));
                            cellt.add(new Cell(i + "0", String.valueOf(bc)));
                            cellt.add(new Cell(i + "0", String.valueOf(tmc)));
                            cellt.add(new Cell(i + "0", String.valueOf(nrc)));
                            // The finished cell list is stored at the same index as this team's
                            // row header.
                            cellList.add(i, cellt);
                            i++;
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    // An exception while reading rows is printed, and the rows already added are
                    // kept. Execution continues so the cursor is closed and the table is still
                    // bound.
                    e.printStackTrace();
                }
            }
            // The cursor is closed whether or not rows were found or read.
            cursor.close();

            // The model wraps the three lists. The adapter is created from it, then the lists are
            // passed to the adapter through setAllItems after the adapter is attached to the view.
            TableViewModel tableViewModel = new TableViewModel(this, rowHeaderList, columnHeaderList, cellList);
            AbstractTableAdapter<ColumnHeader, RowHeader, Cell> adapter = new TableViewAdapter(this, tableViewModel, "Team Name");
            // Set this adapter to the our TableView
            mTableView.setAdapter(adapter);
            // Attaches a TableViewListener built around the same table view.
            mTableView.setTableViewListener(new TableViewListener(mTableView));
            // Let's set datas of the TableView on the Adapter
            adapter.setAllItems(tableViewModel.getColumnHeaderList(), tableViewModel.getRowHeaderList(), tableViewModel.getCellList());

        }catch(Exception ex)
        {
            // Errors from the feature checks, the query or the adapter setup are printed here, so
            // the screen opens without a filled table instead of crashing.
            ex.printStackTrace();
        }
    }
}
