/*
 * Reads optional start and end dates from the launching intent, then runs two callables through
 * BaseFragment.PerformAsyncTask. The first asks the server's mobile_reports model for the report
 * covering the user or their team and stores the returned array as a ReportsDB row. The second
 * looks that row up again and hands it to initializeTableView. The two callables share only the
 * cached_at field: the first sets it to the stored row's timestamp and the second uses it as its
 * lookup key. When nothing was stored, the screen shows a Retry or Go Back dialog instead of a
 * table.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the product category MRP report as a table. It fetches the report from the server, caches
 * it in ReportsDB, then renders the copy this screen cached.
 */
public class ProductCategoryMRPReportActivity extends Activity {
    /**
     * Looked up in onCreate before the download starts; initializeTableView sets its adapter and
     * listener.
     */
    private TableView mTableView;
    ReportsDB reportsDB;
    String start_date,end_date;
    /**
     * Timestamp of the row the latest successful fetch wrote, in yyyy-MM-dd HH:mm:ss form. It
     * stays null until a fetch stores data, and a later failed fetch leaves the previous value in
     * place.
     */
    private String cached_at;
    /**
     * Current user, read once in onCreate; its id decides whether the request covers a team or
     * only this user.
     */
    private OEUser userData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.summary);
        findViewById(R.id.table_test_container).setVisibility(View.GONE);

        try{
            userData = OEUser.current(getApplicationContext());
            reportsDB = new ReportsDB(getApplicationContext());
            mTableView = findViewById(R.id.tableview);

            // If the intent carries no extras, inputData is null, the next line throws and the
            // catch below swallows it, so no download is started and the screen stays blank.
            Bundle inputData = getIntent().getExtras();
            // A missing or empty start_date becomes an empty string, which is still sent to the
            // server in the request.
            if (inputData.containsKey("start_date") && !inputData.getString("start_date").equalsIgnoreCase("")) {
                start_date = inputData.getString("start_date");
            } else {
                start_date = "";
            }
            // Same rule for end_date, with an extra null check on the stored value.
            if (inputData.containsKey("end_date") && inputData.getString("end_date") != null && !inputData.getString("end_date").equalsIgnoreCase("")) {
                end_date = inputData.getString("end_date");
            } else {
                end_date = "";
            }
            DownloadProductCategoryMRPData();
        }catch (Exception ignored){
            ignored.printStackTrace();
        }
    }

    /**
     * The first callable fetches the report and caches it in ReportsDB. The second reads the
     * cache, not the response, so a failed download still renders the row this screen cached.
     */
    private void DownloadProductCategoryMRPData() {
        BaseFragment.PerformAsyncTask(this, "Fetching Product Category MRP Data . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                // A team lead's request covers the ids of the child members of their default team,
                // and anyone else's covers only their own id. A lead with no child members sends
                // an empty list.
                List<Integer> member_ids = new ArrayList<>();
                SalesTeamDB salesTeamDB = new SalesTeamDB(getApplicationContext());
                if (salesTeamDB.CheckisTeamLead(userData.getUserId()) ) {
                    List<OEDataRow> teamMembers = salesTeamDB.getChildTeamMembers(OEUser.current(getApplicationContext()).getDefaultTeam());
                    for (OEDataRow user : teamMembers) {
                        member_ids.add(user.getInt("id"));
                    }
                }else {
                    member_ids.add(userData.getUserId());
                }

                // The server method receives member_ids plus both date strings, either of which
                // may be empty.
                JSONObject param = new JSONObject();
                param.put("member_ids", member_ids);
                param.put("start_date", start_date);
                param.put("end_date", end_date);

                OdooSyncResponse responseInpt = new OdooSyncResponse();
                AppScope appScope = new AppScope(getApplicationContext());
                // Calls get_product_category_mrp_report and keeps only the result field of the
                // response. A null result skips all handling below and leaves cached_at unchanged.
                OdooResult result = appScope.getServerInstance().callCustomMethod("mobile_reports",
                        "get_product_category_mrp_report", param, null, null, null, responseInpt).get().result;
                if (result != null) {
                    try {
                        // Status 200 means success: the data array is serialized back to a JSON
                        // string so it can be stored and parsed again by initializeTableView.
                        if (result.has("status") && result.getInt("status") == 200) {
                            try {
                                String productcatMRPData = result.getJSONArray("data").toString();
                                // Locale.ENGLISH keeps the digits ASCII so SQLite can parse them.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                // The timestamp has one-second precision and doubles as the lookup
                                // key, so two saves within the same second share it.
                                String date = dateFormat.format(new Date());

                                OEValues params = new OEValues();
                                // This type value must match the literal in the select of the
                                // second callable, or the stored row is never found.
                                params.put("type", "productcategMRPdata");
                                params.put("last_updated", date);
                                params.put("analysis_data", productcatMRPData);
                                // Each success inserts a new row instead of replacing the old one.
                                // The reader keeps only the row written here.
                                reportsDB.create(params);
                                // Set only after create returns. If create or the JSON step
                                // throws, the catch prints it and cached_at keeps its old value.
                                cached_at = date;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }  else if (result.has("status") && result.getInt("status") == 203 ) {
                            BaseFragment.ShowAlertDialog(ProductCategoryMRPReportActivity.this, "Error!",
                                    result.getErrorMessage(), new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlert) {
                                            // Goes back through the activity held by
                                            // AppScope.main() rather than finishing this one.
                                            new AppScope(getApplicationContext()).main().onBackPressed();
                                            sweetAlert.dismiss();
                                        }
                                    });
                        }
                        else {
                            // Unexpected response from the server
                            BaseFragment.ShowAlertDialog(ProductCategoryMRPReportActivity.this, "Error!",
                                    "Something unexpected has gone wrong, Contact Support Team.", new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlert) {
                                            new AppScope(getApplicationContext()).main().onBackPressed();
                                            sweetAlert.dismiss();
                                        }
                                    });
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
                // Only the row this screen cached for its dates counts; rows cached for other
                // dates are ignored.
                List<OEDataRow> productcatMRPDataList = cached_at == null ? new ArrayList<OEDataRow>() : reportsDB
                        .select("type = 'productcategMRPdata' and last_updated = ?", new String[]{cached_at});
                // When cached_at is null no query runs, and the empty list leads to the else
                // branch.
                if (productcatMRPDataList.size() > 0) {
                    // If more than one row shares the type and timestamp, only the first one
                    // returned is rendered.
                    ProductCategoryMRPReportActivity.this.initializeTableView(productcatMRPDataList.get(0));
                } else {
                    // This dialog appears whenever this screen cached no row, whatever made the
                    // download fail. Retry reruns the whole fetch and cache sequence.
                    BaseFragment.ShowAlertDialog(ProductCategoryMRPReportActivity.this, "Internet Unavailable", "kindly check your connectivity and retry", "Retry",
                            new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlert) {
                                    sweetAlert.dismiss();
                                    // Reruns the method from the start with the same dates and
                                    // member lookup; no state is reset first.
                                    ProductCategoryMRPReportActivity.this.DownloadProductCategoryMRPData();
                                }
                            }, "Go Back", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlert) {
                                    // Go Back finishes this activity directly, unlike the other
                                    // dialogs, which go through AppScope.main().
                                    ProductCategoryMRPReportActivity.this.finish();
                                }
                            });

                }
                return null;
            }
        });
    }

    /**
     * Builds ten column headers and one row per element of the stored analysis_data array, then
     * installs a new adapter on mTableView. Parse errors are printed, and the lists filled so far
     * are still shown. An empty array shows a No Data warning while the table is still set up with
     * headers only.
     */
    private void initializeTableView(OEDataRow productcatMRPData) {
        List<RowHeader> rowHeaderList = new ArrayList<>();
        List<ColumnHeader> columnHeaderList = new ArrayList<>();
        List<List<Cell>> cellList = new ArrayList<>();
        try {
            JSONArray catMRPJson = new JSONArray(productcatMRPData.getString("analysis_data"));
            // Headers are added before the length check, so the table keeps its ten columns even
            // when the report is empty.
            columnHeaderList.add(new ColumnHeader("h1", "MRP"));
            columnHeaderList.add(new ColumnHeader("h2", "Qty"));
            columnHeaderList.add(new ColumnHeader("h3", "Avg Qty"));
            columnHeaderList.add(new ColumnHeader("h4", "Sales"));
            columnHeaderList.add(new ColumnHeader("h5", "Avg Sales"));
            columnHeaderList.add(new ColumnHeader("h6", "Outlets"));
            columnHeaderList.add(new ColumnHeader("h7", "VC"));
            columnHeaderList.add(new ColumnHeader("h8", "PC"));
            columnHeaderList.add(new ColumnHeader("h9", "UPC"));
            columnHeaderList.add(new ColumnHeader("h10", "Sales/Outlet"));

            if (catMRPJson.length() > 0) {
                for (int i = 0; i < catMRPJson.length(); i++) {
                    List<Cell> cellLst = new ArrayList<>();
                    JSONObject line = catMRPJson.getJSONObject(i);
                    // Since i always equals the list size here, add(i, ...) appends. The row
                    // header shows the category name, and each row's cells must follow the column
                    // header order above.
                    rowHeaderList.add(i, new RowHeader(i+"", line.getString("category")));
                    // Every cell in row i gets the id i followed by 0, so for row 3 all ten cells
                    // carry "30".
                    cellLst.add(new Cell(i+"0", line.getString("mrp_label")));
                    // The remaining nine values are read as strings and passed through
                    // MathHelper.round; only mrp_label is shown as received. A key missing from an
                    // element throws and stops filling at that row.
                    cellLst.add(new Cell(i+"0", MathHelper.round(line.getString("qty"))));
                    cellLst.add(new Cell(i+"0", MathHelper.round(line.getString("avg_qty"))));
                    cellLst.add(new Cell(i+"0", MathHelper.round(line.getString("sales"))));
                    cellLst.add(new Cell(i+"0", MathHelper.round(line.getString("avg_sales"))));
                    cellLst.add(new Cell(i+"0", MathHelper.round(line.getString("outlets"))));
                    cellLst.add(new Cell(i+"0", MathHelper.round(line.getString("vc"))));
                    cellLst.add(new Cell(i+"0", MathHelper.round(line.getString("pc"))));
                    cellLst.add(new Cell(i+"0", MathHelper.round(line.getString("upc"))));
                    // spo fills the Sales/Outlet column, the last header.
                    cellLst.add(new Cell(i+"0", MathHelper.round(line.getString("spo"))));
                    cellList.add(i, cellLst);
                }
            } else {
                //Display No Data Popup
                BaseFragment.ShowAlertDialog(this, "Warning!", "No Data Available!", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlert) {
                        new AppScope(getApplicationContext()).main().onBackPressed();
                        sweetAlert.dismiss();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Create TableView View model class to group view models of TableView
        TableViewModel tableViewModel = new TableViewModel(this, rowHeaderList, columnHeaderList, cellList);

        // Each render creates a new adapter, so a retry that renders again replaces the previous
        // one.
        TableViewAdapter tableViewAdapter = new TableViewAdapter(this, tableViewModel, "Category");
        mTableView.setAdapter(tableViewAdapter);

        // The listener is given the same table it is attached to.
        mTableView.setTableViewListener(new TableViewListener(mTableView));

        // Load the data to the TableView
        tableViewAdapter.setAllItems(tableViewModel.getColumnHeaderList(), tableViewModel
                .getRowHeaderList(), tableViewModel.getCellList());

    }
}
