/*
 * Shows a daily sales report as a scrollable table with a pinned row-header column. onCreate loads
 * the current user, the reports store and any role configuration of type Mobile DSR, and uses that
 * configuration to choose between two paths. In the custom path, analysis data is fetched through
 * the configured api name, and the columns and pinned key come from the configuration's data
 * array. In the default path, the server method get_mobile_dsr is called for the user or their
 * team, the returned array is saved as a dsr_data row in ReportsDB, and then today's newest saved
 * row is read back and laid out in fixed columns, some of which depend on installed modules. Each
 * path hands a fetch callable and a render callable to BaseFragment.PerformAsyncTask, and the
 * render step reads from the local database rather than from the server reply. The fields set in
 * onCreate are shared by both paths, so onCreate must run before either download.
 */
package com.renroza.salesdiary.homedashboard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.custom_analysis.CustomAnalysisPage;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.registrationwizard.RoleConfigDB;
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

public class MobileDSRActivity extends Activity {
    private TableView mTableView;
    ReportsDB reportsDB;
    Context context;
    private OEUser userData;
    /**
     * Holds the Mobile DSR role configuration rows. Only the first row is used, both for the api
     * name and later for the column layout in RenderCustomDSR.
     */
    List<OEDataRow> roleConfigRows;
    /**
     * This is the api key read from config_json. It is used both to fetch the custom data and as
     * the type filter when that data is read back from ReportsDB.
     */
    String api_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.summary);
        // The test container is hidden so that only the table view is visible on this screen.
        findViewById(R.id.table_test_container).setVisibility(View.GONE);
        try {
            userData = OEUser.current(getApplicationContext());
            reportsDB = new ReportsDB(getApplicationContext());
            mTableView = (TableView) findViewById(R.id.tableview);
            context = this;
            // Any matching role configuration switches the whole screen to the custom layout. With
            // no matching rows, the fixed DSR layout is used.
            roleConfigRows = new RoleConfigDB(this).selectRaw("type = 'Mobile DSR'");
            if (roleConfigRows.size() > 0) {
                // This throws if config_json has no api entry. The exception is caught below, so
                // neither download starts and the screen stays empty.
                api_name = roleConfigRows.get(0).getJSON("config_json").getString("api");
                DownloadCustomMobileDSR();
            } else
                DownloadMobileDSR();
        } catch (Exception e) {
            // A failure anywhere above, including while loading the user or the stores, is only
            // printed, and the activity stays open with no table.
            e.printStackTrace();
        }
    }

    /**
     * Runs the custom fetch and then the custom render. The fetch receives the current month
     * period id, the user's default team, the user id, api_name and 0.
     */
    private void DownloadCustomMobileDSR() {
        BaseFragment.PerformAsyncTask(this, "Fetching Custom DSR", new Callable<String>() {
            @Override
            public String call() throws Exception {
                CustomAnalysisPage.FetchCustomAnalysisData(context, JcPeriodDB.getMonthPeriodId(context),
                        userData.getDefaultTeam(), userData.getUserId(), api_name, 0);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The render step reads the fetched rows back from reportsDB by api_name. It does
                // not receive a return value from the fetch step, which returns null.
                RenderCustomDSR();
                return null;
            }
        });
    }

    /**
     * Builds the custom table from the first role configuration. Each entry in its data array that
     * has a pinned key supplies the row-header key and the corner label, and if several are pinned
     * the last one wins. Every other entry becomes a column, in array order. For example, data
     * [{key:code,label:Code,pinned:true},{key:sales,label:Sales}] gives one Sales column, and each
     * row is headed by its analysis_data value for code.
     */
    private void RenderCustomDSR() {
        List<RowHeader> rowHeaderList = new ArrayList<>();
        List<ColumnHeader> columnHeaderList = new ArrayList<>();
        List<List<Cell>> cellList = new ArrayList<>();
        String id = "";
        String pinnedLabel = "";
        try {
            JSONObject config = roleConfigRows.get(0).getJSON("config_json");
            List<String> fields_key = new ArrayList<>();
            List<String> fields_label = new ArrayList<>();
            // With no data array, there are no columns and no row-header key, so reading the
            // stored rows fails and is caught below.
            if (config.has("data")) {
                JSONArray key_array = config.getJSONArray("data");
                for (int i = 0; i < key_array.length(); i++) {
                    JSONObject objectat = key_array.getJSONObject(i);
                    if (objectat.has("pinned")) {
                        id = objectat.getString("key");
                        pinnedLabel = objectat.getString("label");
                    } else {
                        fields_key.add(objectat.getString("key"));
                        fields_label.add(objectat.getString("label"));
                    }
                }
            }
            for (String label : fields_label) {
                columnHeaderList.add(new ColumnHeader(label, label));
            }
            // Rows are matched only by type equal to api_name, so every stored row of that type
            // becomes a table row, in the order the query returns them.
            List<OEDataRow> reportsDataList = reportsDB.selectRaw("type = '" + api_name + "'");
            for (int position = 0; position < reportsDataList.size(); position++) {
                OEDataRow reportsData = reportsDataList.get(position);
                JSONObject analysis_json_obj = new JSONObject(reportsData.getString("analysis_data"));
                List<Cell> mTempList = new ArrayList<>();
                // Since position always equals the list's current size, this insert acts as an
                // append. It keeps row headers and cell rows aligned by index.
                rowHeaderList.add(position, new RowHeader(id, analysis_json_obj.getString(id)));
                for (String field : fields_key) {
                    // Each cell value is read with getString, so a row whose JSON lacks any
                    // configured key throws, and that row and all later rows are left out.
                    mTempList.add(new Cell(field + position, analysis_json_obj.getString(field)));
                }
                cellList.add(position, mTempList);
            }

        } catch (Exception ex) {
            // If parsing fails, the table is still built from whatever was added to the three
            // lists before the exception.
            ex.printStackTrace();
        }
        TableViewModel mTableViewModel = new TableViewModel(this, rowHeaderList, columnHeaderList, cellList);
        // pinnedLabel is passed to the adapter. If no data entry was pinned, it keeps its initial
        // value.
        TableViewAdapter tableViewAdapter = new TableViewAdapter(this, mTableViewModel, pinnedLabel);
        mTableView.setAdapter(tableViewAdapter);
        mTableView.setTableViewListener(new TableViewListener(mTableView));

        // The adapter gets the model's lists only after the adapter and listener are attached to
        // the table view.
        tableViewAdapter.setAllItems(mTableViewModel.getColumnHeaderList(), mTableViewModel.getRowHeaderList(
        ), mTableViewModel.getCellList());

    }

    /**
     * Fetches the fixed DSR from the server and stores it locally, then renders today's newest
     * stored copy. If there is nothing to render, it offers a retry.
     */
    private void DownloadMobileDSR() {
        BaseFragment.PerformAsyncTask(this, "Fetching DSR . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                List<Object> member_data = new ArrayList<>();

                SalesTeamDB teamDB = new SalesTeamDB(getApplicationContext());
                // A team lead asks for the ids of the child team members of their default team.
                // Any other user asks only for their own id. The team lead's own id is not added
                // in the first branch.
                if (teamDB.CheckisTeamLead(userData.getUserId())) {
                    List<OEDataRow> childTeamMember_data = teamDB.getChildTeamMembers(
                            OEUser.current(getApplicationContext()).getDefaultTeam());
                    for (OEDataRow dbRow : childTeamMember_data) {
                        member_data.add(dbRow.getInt("id"));
                    }
                } else {
                    member_data.add(userData.getUserId());
                }
                JSONObject param = new JSONObject();
                // The member id list is placed in the request under member_ids.
                param.put("member_ids",member_data);
                OdooSyncResponse response = new OdooSyncResponse();
                // This waits on the object returned by callCustomMethod with get() and then reads
                // its result field, so the background step stays blocked until the server call
                // completes.
                OdooResult result = new AppScope(getApplicationContext()).getServerInstance()
                        .callCustomMethod("mobile_reports",
                                "get_mobile_dsr",param, null, null,
                                null, response).get().result;
                // A null result, or one without dsrdata, stores nothing new. The render step then
                // shows an earlier row from today if one exists, or the retry dialog if none does.
                if(result != null){
                    try {
                        if (result.has("dsrdata")) {
                            try {
                                JSONArray dsr_data = result.getJSONArray("dsrdata");

                                reportsDB.selectRaw("type = 'dsr_data'");

                                String analysisData = dsr_data.toString();

                                // The timestamp uses yyyy-MM-dd HH:mm:ss with an English locale,
                                // so its first ten characters are the day that the render query's
                                // strftime date comparison matches against.
                                String lastUpdated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
                                OEValues dsrVal = new OEValues();
                                dsrVal.put("type", "dsr_data");
                                dsrVal.put("last_updated", lastUpdated);
                                dsrVal.put("analysis_data", analysisData);
                                // Each successful fetch adds a new row instead of replacing the
                                // old one. Several rows can exist for the same day, which is why
                                // the render query sorts by last_updated in descending order and
                                // takes the first.
                                reportsDB.create(dsrVal);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Only rows whose last_updated date part equals OEDate.getLocalDay() are read, so
                // data from a previous day is never shown.
                List<OEDataRow> dsrRows = reportsDB.selectRaw(
                        "type = 'dsr_data' and strftime('%Y-%m-%d',last_updated)  = '" + OEDate.getLocalDay() + "'"
                        , " Order by last_updated desc");
                if (dsrRows.size() > 0) {
                    initializeTableView(dsrRows.get(0));
                } else {
                    // When no row exists for today, Retry runs the whole download again and Go
                    // Back closes the activity.
                    BaseFragment.ShowAlertDialog(MobileDSRActivity.this, "Internet Unavailable",
                            "kindly check your connectivity and retry", "Retry", new SweetAlertDialog
                                    .OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    DownloadMobileDSR();
                                }
                            }, "Go Back", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    finish();
                                }
                            });
                }
                return null;
            }
        });
    }

    /**
     * Lays out the fixed DSR table from one stored row. The analysis_data field is parsed as an
     * array, with one object per salesman. The header ids are not in display order: a column's
     * position comes only from the order of the add calls, and each row's cells must be added in
     * that same order. An empty array produces no headers and no rows, so the table is blank.
     */
    private void initializeTableView(OEDataRow dsrRow) {
        List<RowHeader> rowHeaderList = new ArrayList<>();
        List<ColumnHeader> columnHeaderList = new ArrayList<>();
        List<List<Cell>> cellList = new ArrayList<>();
        try {
            JSONArray analysis_data_json = new JSONArray(dsrRow.getString("analysis_data"));
            if (analysis_data_json.length() > 0) {
                columnHeaderList.add(new ColumnHeader("h1", "Employee Code"));
                columnHeaderList.add(new ColumnHeader("h2", "Month Target"));
                columnHeaderList.add(new ColumnHeader("h3", "Month Value"));
                columnHeaderList.add(new ColumnHeader("h4", "Balance"));
                columnHeaderList.add(new ColumnHeader("h5", "Month %"));
                columnHeaderList.add(new ColumnHeader("h6", "MTD Target"));
                columnHeaderList.add(new ColumnHeader("h7", "MTD Ach"));
                columnHeaderList.add(new ColumnHeader("h8", "MTD Ach %"));
                // These module checks are repeated for every row below. A column is added here
                // only when its two matching cells are added there, which keeps each row's cell
                // count equal to the header count. For example, with feature_new_target on and
                // only the primary module installed, both places add four extra entries.
                if (ModulesConfig.IsInstalled("feature_new_target", getApplicationContext())){
                    if (ModulesConfig.IsInstalled("module_primary_order", this)) {
                        columnHeaderList.add(new ColumnHeader("h9", "Primary \n Target"));
                        columnHeaderList.add(new ColumnHeader("h10", "Primary \n Achieved"));
                    }
                    columnHeaderList.add(new ColumnHeader("h11", "Secondary \n Target"));
                    columnHeaderList.add(new ColumnHeader("h12", "Secondary \n Achieved"));
                    if (ModulesConfig.IsInstalled("module_tertiary_order", this)) {
                        columnHeaderList.add(new ColumnHeader("h13", "Tertiary \n Target"));
                        columnHeaderList.add(new ColumnHeader("h14", "Tertiary \n Achieved"));
                    }
                }
                columnHeaderList.add(new ColumnHeader("h15", "Unplanned"));
                columnHeaderList.add(new ColumnHeader("h18", "Day Target"));
                columnHeaderList.add(new ColumnHeader("h19", "TMRW Target"));
                columnHeaderList.add(new ColumnHeader("h16", "YDA Target"));
                columnHeaderList.add(new ColumnHeader("h17", "YDA Ach"));
                columnHeaderList.add(new ColumnHeader("h27", "YDA Ach %"));

                columnHeaderList.add(new ColumnHeader("h20", "YDA TC"));
                columnHeaderList.add(new ColumnHeader("h21", "YDA VC"));
                columnHeaderList.add(new ColumnHeader("h28", "YDA VC %"));
                columnHeaderList.add(new ColumnHeader("h23", "YDA PC"));
                columnHeaderList.add(new ColumnHeader("h29", "YDA PC %"));
                columnHeaderList.add(new ColumnHeader("h24", "YDA Total \n SKU"));
                columnHeaderList.add(new ColumnHeader("h25", "YDA Unique \n SKU"));
                columnHeaderList.add(new ColumnHeader("h26", "YDA Work \n Mins"));
                columnHeaderList.add(new ColumnHeader("h30", "YDA Avg \nSku/Order"));
                columnHeaderList.add(new ColumnHeader("h22", "YDA Beat Count"));
                columnHeaderList.add(new ColumnHeader("h32", "YDA \nPC/Beat"));
                columnHeaderList.add(new ColumnHeader("h33", "YDA \nTC/Beat"));
                columnHeaderList.add(new ColumnHeader("h34", "YDA \nOrder/Beat"));
                columnHeaderList.add(new ColumnHeader("h35", "YDA \nSKU/Beat"));
                columnHeaderList.add(new ColumnHeader("h36", "YDA Avg \nOrder Value"));
                columnHeaderList.add(new ColumnHeader("h31", "YDA Unique \nSku/Beat"));

                for (int i = 0; i < analysis_data_json.length(); i++) {
                    List<Cell> mTempList = new ArrayList<>();
                    JSONObject object = analysis_data_json.getJSONObject(i);
                    // The row header uses the array index as its id and salesman_name as its text,
                    // so this column stays pinned to the left.
                    rowHeaderList.add(i, new RowHeader("" + i, object.getString("salesman_name")));
                    mTempList.add(new Cell(i + "0", object.getString("employee_code")));
                    // Each value is read as a string and passed to MathHelper.round. A missing key
                    // throws, which stops the loop and leaves only the rows completed before it.
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("month_target"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("month_value"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("balance"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("month_percent"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("mtd_target"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("mtd_ach"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("mtd_percent"))));

                    if (ModulesConfig.IsInstalled("feature_new_target", this)) {
                        if (ModulesConfig.IsInstalled("module_primary_order", this)) {
                            mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("pri_target"))));
                            mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("pri_ach"))));
                        }
                        mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("sec_target"))));
                        mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("sec_ach"))));
                        if (ModulesConfig.IsInstalled("module_tertiary_order", this)) {
                            mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("ter_target"))));
                            mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("ter_ach"))));
                        }
                    }

                    // From here on, cells follow the fixed headers in order: Unplanned, then the
                    // Day, TMRW and YDA values. The same order is kept so that yst_percent lines
                    // up with YDA Ach % and coverage_percent lines up with YDA VC %.
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("unscheduled_order"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("day_target"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("tomorrow_target"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("yst_target"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("yst_value"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("yst_percent"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("tc"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("vc"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("coverage_percent"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("pc"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("pc_percent"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("total_sku"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("unique_sku"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("working_mins"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("avg_sku_per_order"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("beat_count"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("pc_per_beat"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("tc_per_beat"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("order_value_per_beat"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("sku_per_beat"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("avg_order_value"))));
                    mTempList.add(new Cell(i + "0", MathHelper.round(object.getString("unique_sku_per_beat"))));
                    cellList.add(i, mTempList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        TableViewModel mTableViewModel = new TableViewModel(this, rowHeaderList, columnHeaderList, cellList);
        // The corner cell above the pinned column is labelled Salesman, matching the salesman_name
        // row headers.
        TableViewAdapter mTableViewAdapter = new TableViewAdapter(this, mTableViewModel, "Salesman");
        mTableView.setAdapter(mTableViewAdapter);
        mTableView.setTableViewListener(new TableViewListener(mTableView));
        mTableViewAdapter.setAllItems(mTableViewModel.getColumnHeaderList(), mTableViewModel.getRowHeaderList(
        ), mTableViewModel.getCellList());
    }
}
