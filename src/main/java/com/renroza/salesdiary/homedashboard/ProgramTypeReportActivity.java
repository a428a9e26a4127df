/*
 * Shows a per-program report as a table for the signed-in user, or for a team lead the members
 * getChildTeamMembers returns, over an optional date range from the launching intent.
 * DownloadProgramTypeData passes two Callables to BaseFragment.PerformAsyncTask. The first calls
 * get_program_type_report on the mobile_reports server model and, on status 200, stores the data
 * array in ReportsDB with type program_type. The second loads the newest program_type row written
 * on the current local day and builds the table from it. Status 203 and any other status show an
 * error dialog instead of caching.
 */
package com.renroza.salesdiary.homedashboard;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.tableview.TableViewAdapter;
import com.renroza.salesdiary.tableview.TableViewListener;
import com.renroza.salesdiary.tableview.TableViewModel;
import com.renroza.salesdiary.tableview.model.Cell;
import com.renroza.salesdiary.tableview.model.ColumnHeader;
import com.renroza.salesdiary.tableview.model.RowHeader;
import com.renroza.salesdiary.util.MathHelper;
import com.evrencoskun.tableview.TableView;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgramTypeReportActivity extends Activity {
    ReportsDB reportsDB;
    private OEUser userData;
    private TableView mTableView;
    /**
     * Sent verbatim as start_date and end_date; onCreate replaces a missing, null or empty extra
     * with an empty string.
     */
    String start_date;
    String end_date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.summary);
        this.findViewById(R.id.table_test_container).setVisibility(View.GONE);

        try {
            this.userData = OEUser.current(this.getApplicationContext());
            this.reportsDB = new ReportsDB(this.getApplicationContext());
            this.mTableView = (TableView)this.findViewById(R.id.tableview);

            Bundle bundle = this.getIntent().getExtras();
            if (bundle.containsKey("start_date") && bundle.getString("start_date") != null && !bundle.getString("start_date").equalsIgnoreCase("")) {
                this.start_date = bundle.getString("start_date");
            } else {
                this.start_date = "";
            }

            if (bundle.containsKey("end_date") && bundle.getString("end_date") != null && !bundle.getString("end_date").equalsIgnoreCase("")) {
                this.end_date = bundle.getString("end_date");
            } else {
                this.end_date = "";
            }
            // Skipped when anything above throws, because the catch only logs; the screen then has
            // neither a fetch nor a table.
            this.DownloadProgramTypeData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void DownloadProgramTypeData() {
        BaseFragment.PerformAsyncTask(this, "Fetching Program Type Data . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                List<Integer> team_members = new ArrayList<>();
                SalesTeamDB salesTeamDB = new SalesTeamDB(ProgramTypeReportActivity.this.getApplicationContext());
                // A team lead reports on the ids of the rows getChildTeamMembers returns for the
                // lead's default team; anyone else reports on their own user id alone.
                if (salesTeamDB.CheckisTeamLead(ProgramTypeReportActivity.this.userData.getUserId())) {
                    for (OEDataRow mem : salesTeamDB.getChildTeamMembers(OEUser.current(ProgramTypeReportActivity.this.getApplicationContext()).getDefaultTeam())) {
                        team_members.add(mem.getInt("id"));
                    }
                } else {
                    team_members.add(ProgramTypeReportActivity.this.userData.getUserId());
                }

                JSONObject params = new JSONObject();
                params.put("member_ids", team_members);
                params.put("start_date", ProgramTypeReportActivity.this.start_date);
                params.put("end_date", ProgramTypeReportActivity.this.end_date);

                OdooSyncResponse response = new OdooSyncResponse();
                // A null result skips every branch below, so nothing is cached or shown here, and
                // the reader falls back to rows already stored today.
                OdooResult result = (new AppScope(ProgramTypeReportActivity.this.getApplicationContext())).getServerInstance().callCustomMethod("mobile_reports", "get_program_type_report", params, null, null, null, response).get().result;
                if (result != null) {
                    try {
                        // On status 200 the array text goes into analysis_data and the current
                        // time into last_updated. The time is formatted as yyyy-MM-dd HH:mm:ss
                        // with Locale.ENGLISH, which lets strftime in the reader take its date
                        // part.
                        if (result.has("status") && result.getInt("status") == 200) {
                            try {
                                JSONArray data = result.getJSONArray("data");
                                String analysis = data.toString();
                                String mDate = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)).format(new Date());
                                OEValues values = new OEValues();
                                values.put("type", "program_type");
                                values.put("last_updated", mDate);
                                values.put("analysis_data", analysis);
                                // Each success adds a new row and older program_type rows stay;
                                // the reader's descending order on last_updated puts this newest
                                // one first.
                                ProgramTypeReportActivity.this.reportsDB.create(values);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (result.has("status") && result.getInt("status") == 203) {
                            // Status 203 shows the server's error text. Confirming runs
                            // onBackPressed on the activity AppScope.main() returns, then
                            // dismisses the dialog.
                            BaseFragment.ShowAlertDialog(ProgramTypeReportActivity.this, "Error!", result.getErrorMessage(), new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    (new AppScope(ProgramTypeReportActivity.this.getApplicationContext())).main().onBackPressed();
                                    sweetAlertDialog.dismiss();
                                }
                            });
                        } else {
                            // Any other status, or a result with no status key, gets a generic
                            // message with the same back-then-dismiss action.
                            BaseFragment.ShowAlertDialog(ProgramTypeReportActivity.this, "Error!", "Something unexpected has gone wrong, Contact Support Team.", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    (new AppScope(ProgramTypeReportActivity.this.getApplicationContext())).main().onBackPressed();
                                    sweetAlertDialog.dismiss();
                                }
                            });
                        }
                    } catch (Exception e) {
                        // A failure reading the status or showing a dialog is only logged, and
                        // nothing is cached.
                        e.printStackTrace();
                    }
                }

                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Compares only the date part of last_updated with the string OEDate.getLocalDay
                // returns, which is joined into the SQL text. Any program_type row written today
                // therefore matches, whatever date range it was fetched for.
                List<OEDataRow> rows = ProgramTypeReportActivity.this.reportsDB.selectRaw("type = 'program_type' and strftime('%Y-%m-%d',last_updated)  = '" + OEDate.getLocalDay() + "'", " Order by last_updated desc");
                if (rows.size() > 0) {
                    ProgramTypeReportActivity.this.initializeTableView(rows.get(0));
                } else {
                    BaseFragment.ShowAlertDialog(ProgramTypeReportActivity.this, "Internet Unavailable", "kindly check your connectivity and retry", "Retry", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // Retry repeats the whole fetch, including the team lookup.
                            ProgramTypeReportActivity.this.DownloadProgramTypeData();
                        }
                    }, "Go Back", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // Go Back closes this screen without showing a table.
                            ProgramTypeReportActivity.this.finish();
                        }
                    });
                }

                return null;
            }
        });
    }

    private void initializeTableView(OEDataRow row) {
        List<RowHeader> rowHeaderList = new ArrayList<>();
        List<ColumnHeader> columnHeaderList = new ArrayList<>();
        List<List<Cell>> cellList = new ArrayList<>();

        try {
            // An empty array adds no headers or rows, yet the adapter below is still set up with
            // the empty lists.
            JSONArray program_report = new JSONArray(row.getString("analysis_data"));
            if (program_report.length() > 0) {
                // Ten headers in the same order as the cells below; the first two both use the id
                // h2.
                columnHeaderList.add(new ColumnHeader("h2", "Outlets"));
                columnHeaderList.add(new ColumnHeader("h2", "VC"));
                columnHeaderList.add(new ColumnHeader("h3", "PC"));
                columnHeaderList.add(new ColumnHeader("h4", "UPC"));
                columnHeaderList.add(new ColumnHeader("h5", "GC"));
                columnHeaderList.add(new ColumnHeader("h6", "NV"));
                columnHeaderList.add(new ColumnHeader("h7", "Sales"));
                columnHeaderList.add(new ColumnHeader("h8", "Avg Sales"));
                columnHeaderList.add(new ColumnHeader("h9", "Avg SKU"));
                columnHeaderList.add(new ColumnHeader("h10", "Sales/Outlet"));

                for (int _row = 0; _row < program_report.length(); ++_row) {
                    List<Cell> cells = new ArrayList<>();
                    JSONObject jc = program_report.getJSONObject(_row);

                    // Row header ids are the row index and their text is the program name. Each
                    // cell's id is the row index plus "0", so row 4 gives "40" to all ten of its
                    // cells.
                    rowHeaderList.add(_row, new RowHeader("" + _row, jc.getString("program")));
                    // The Outlets column comes from total. vc, pc, upc, gc and nv are read as
                    // ints; sales, avg_sales and spo go through roundDown as doubles, and avg_sku
                    // goes through round as a string.
                    cells.add(new Cell(_row+"0", MathHelper.round(jc.getString("total"))));
                    cells.add(new Cell(_row+"0", jc.getInt("vc")));
                    cells.add(new Cell(_row+"0", jc.getInt("pc")));
                    cells.add(new Cell(_row+"0", jc.getInt("upc")));
                    cells.add(new Cell(_row+"0", jc.getInt("gc")));
                    cells.add(new Cell(_row+"0", jc.getInt("nv")));
                    cells.add(new Cell(_row+"0", MathHelper.roundDown(jc.getDouble("sales"))));
                    cells.add(new Cell(_row+"0", MathHelper.roundDown(jc.getDouble("avg_sales"))));
                    cells.add(new Cell(_row+"0", MathHelper.round(jc.getString("avg_sku"))));
                    cells.add(new Cell(_row+"0", MathHelper.roundDown(jc.getDouble("spo"))));

                    cellList.add(_row, cells);
                }
            }
        } catch (Exception e) {
            // A missing key or bad value ends the loop there; rows built before it stay in the
            // lists and are still passed to the table.
            e.printStackTrace();
        }

        TableViewModel tableViewModel = new TableViewModel(this, rowHeaderList, columnHeaderList, cellList);
        TableViewAdapter tableViewAdapter = new TableViewAdapter(this, tableViewModel, "Program");
        // The adapter is attached to the view before setAllItems gives it the header and cell
        // lists.
        this.mTableView.setAdapter(tableViewAdapter);
        this.mTableView.setTableViewListener(new TableViewListener(this.mTableView));
        tableViewAdapter.setAllItems(tableViewModel.getColumnHeaderList(), tableViewModel.getRowHeaderList(), tableViewModel.getCellList());
    }
}
