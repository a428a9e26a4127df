/*
 * Reads optional dates from the launching intent, then DownloadProductCategoryData runs two
 * callables through BaseFragment.PerformAsyncTask. One requests get_product_category_report from
 * mobile_reports for the user or their team and stores the productcategdata array in ReportsDB.
 * The other looks the stored row up by the cached_at timestamp, which is the only state the two
 * callables share. initializeTableView first totals value_ordered over all elements, then builds
 * ten columns per category, including each category's percentage of that total. When no row was
 * stored, the user gets a Retry or Go Back dialog.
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
 * Shows the product category sales report as a table. It fetches the report from the server,
 * caches it in ReportsDB, then renders the copy this screen cached with each category's share of
 * total sales.
 */
public class ProductCategoryReportActivity extends Activity {
    private TableView mTableView;
    ReportsDB reportsDB;
    String start_date,end_date;
    /**
     * Timestamp of the row stored by the latest fetch that carried productcategdata; it is null
     * until then and used as the lookup key.
     */
    private String cached_at;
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

            // Without extras, inputData is null; the exception is caught below and no download
            // starts.
            Bundle inputData = getIntent().getExtras();
            // Missing or empty dates become empty strings and are sent as such.
            if (inputData.containsKey("start_date") && !inputData.getString("start_date").equalsIgnoreCase("")) {
                start_date = inputData.getString("start_date");
            } else {
                start_date = "";
            }
            if (inputData.containsKey("end_date") && inputData.getString("end_date") != null && !inputData.getString("end_date").equalsIgnoreCase("")) {
                end_date = inputData.getString("end_date");
            } else {
                end_date = "";
            }
            DownloadProductCategoryData();
        }catch (Exception ignored){
            ignored.printStackTrace();
        }
    }

    /**
     * The first callable builds the member list, calls the server and stores the data. The second
     * reads back the row by cached_at and either renders it or offers Retry, which calls this
     * method again with the same fields.
     */
    private void DownloadProductCategoryData() {
        BaseFragment.PerformAsyncTask(this, "Fetching Product Category Data . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Team leads request the child members of their default team, and everyone else
                // only their own id.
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

                JSONObject param = new JSONObject();
                param.put("member_ids", member_ids);
                param.put("start_date", start_date);
                param.put("end_date", end_date);

                OdooSyncResponse responseInpt = new OdooSyncResponse();
                AppScope appScope = new AppScope(getApplicationContext());
                // A null result skips storing, so cached_at keeps its previous value.
                OdooResult result = appScope.getServerInstance().callCustomMethod("mobile_reports",
                        "get_product_category_report", param, null, null, null, responseInpt).get().result;
                if (result != null) {
                    try {
                        // Data is cached only when the result carries productcategdata, and no
                        // status is checked. Otherwise nothing is stored and no error is shown,
                        // and rendering falls back to the row this screen cached for its dates.
                        if (result.has("productcategdata")) {
                            try {
                                // The array is kept as a JSON string and parsed again in
                                // initializeTableView.
                                String productcatData = result.getJSONArray("productcategdata").toString();
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                // Second-precision timestamp, also the key used in the select
                                // below.
                                String date = dateFormat.format(new Date());

                                OEValues params = new OEValues();
                                // Must equal the type literal in the select of the second
                                // callable.
                                params.put("type", "product_categ_data");
                                params.put("last_updated", date);
                                params.put("analysis_data", productcatData);
                                reportsDB.create(params);
                                // Only reached after create returns; any exception above leaves
                                // cached_at as it was.
                                cached_at = date;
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
                // With cached_at null no query runs, and the empty list leads to the dialog.
                List<OEDataRow> productcatDataList = cached_at == null ? new ArrayList<OEDataRow>() : reportsDB
                        .select("type = 'product_categ_data' and last_updated = ?", new String[]{cached_at});
                if (productcatDataList.size() > 0) {
                    // Only the first matching row is rendered.
                    ProductCategoryReportActivity.this.initializeTableView(productcatDataList.get(0));
                } else {
                    BaseFragment.ShowAlertDialog(ProductCategoryReportActivity.this, "Internet Unavailable", "kindly check your connectivity and retry", "Retry",
                            new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlert) {
                                    sweetAlert.dismiss();
                                    // Reruns the whole fetch and store sequence with the same
                                    // dates.
                                    ProductCategoryReportActivity.this.DownloadProductCategoryData();
                                }
                            }, "Go Back", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlert) {
                                    // Go Back closes only this activity.
                                    ProductCategoryReportActivity.this.finish();
                                }
                            });

                }
                return null;
            }
        });
    }

    /**
     * Parses analysis_data and fills the table. An empty array gives no headers, no rows and no
     * dialog, yet the empty lists are still passed to a new adapter. A parse or missing-key error
     * is printed, and the partly filled lists are shown.
     */
    private void initializeTableView(OEDataRow productcatData) {
        List<RowHeader> rowHeaderList = new ArrayList<>();
        List<ColumnHeader> columnHeaderList = new ArrayList<>();
        List<List<Cell>> cellList = new ArrayList<>();
        try {
            JSONArray catSalesJson = new JSONArray(productcatData.getString("analysis_data"));
            // Headers are added only when the array has elements, so an empty report shows a bare
            // table.
            if (catSalesJson.length() > 0) {
                columnHeaderList.add(new ColumnHeader("h1", "Qty"));
                columnHeaderList.add(new ColumnHeader("h2", "Avg Qty"));
                columnHeaderList.add(new ColumnHeader("h3", "Sales"));
                columnHeaderList.add(new ColumnHeader("h4", "Avg Sales"));
                columnHeaderList.add(new ColumnHeader("h5", "Outlets"));
                columnHeaderList.add(new ColumnHeader("h6", "VC"));
                columnHeaderList.add(new ColumnHeader("h7", "PC"));
                columnHeaderList.add(new ColumnHeader("h8", "UPC"));
                columnHeaderList.add(new ColumnHeader("h9", "Sales/Outlet"));
                columnHeaderList.add(new ColumnHeader("h10", "Share%"));

                // The first pass sums value_ordered over every element so each row's share can be
                // computed in the second pass. For example, values 300 and 100 give a total of
                // 400.
                double amt_total = 0;
                if (catSalesJson.length() > 0) {
                    for (int i = 0; i < catSalesJson.length(); i++) {
                        JSONObject line = catSalesJson.getJSONObject(i);
                        amt_total += line.getDouble("value_ordered");
                    }
                }

                int j;
                for (j = 0; j < catSalesJson.length(); j++) {
                    List<Cell> cellLst = new ArrayList<>();
                    JSONObject line = catSalesJson.getJSONObject(j);

                    // Rows with value_ordered of 0 or less keep a share of 0.00. With the example
                    // above, 300 * 100 / 400 = 75.0.
                    double contribution = 0.00;
                    if (line.getDouble("value_ordered") > 0) {
                        contribution = (line.getDouble("value_ordered") * 100) / amt_total;
                    }

                    // Row header text comes from the catgory_name key. j equals the list size, so
                    // add(j, ...) appends.
                    rowHeaderList.add(j, new RowHeader(j+"", line.getString("catgory_name")));
                    // qty_ordered is read with getInt, so a fractional value loses its fraction;
                    // for example, 2.7 becomes 2. The averages use MathHelper.round on strings and
                    // the amounts use roundDown on doubles.
                    cellLst.add(new Cell(j+"0", line.getInt("qty_ordered")));
                    cellLst.add(new Cell(j+"0", MathHelper.round(line.getString("avg_qty_ordered"))));
                    cellLst.add(new Cell(j+"0", MathHelper.roundDown(line.getDouble("value_ordered"))));
                    cellLst.add(new Cell(j+"0", MathHelper.roundDown(line.getDouble("avg_value_ordered"))));
                    // Column mapping: tc fills Outlets, vc fills VC and outlet_reach fills PC,
                    // matching the header order h5 to h7.
                    cellLst.add(new Cell(j+"0", MathHelper.round(line.getString("tc"))));
                    cellLst.add(new Cell(j+"0", MathHelper.round(line.getString("vc"))));
                    cellLst.add(new Cell(j+"0", MathHelper.round(line.getString("outlet_reach"))));
                    // upc is read as a double and rounded down into the UPC column.
                    cellLst.add(new Cell(j+"0", MathHelper.roundDown(line.getDouble("upc"))));
                    // value_ordered is read with getDouble here, so its fraction is kept before
                    // dividing. For example, 250.9 over an outlet_reach of 4 gives 250.9 / 4 = 62.725
                    // before roundDown.
                    cellLst.add(new Cell(j+"0", MathHelper.roundDown( line.getDouble("value_ordered")/line.getDouble("outlet_reach") )));
                    // The share goes through a string so it can use the same MathHelper.round as
                    // the string fields; 75.0 is passed as "75.0".
                    cellLst.add(new Cell(j+"0", MathHelper.round( String.valueOf(contribution) )));

                    cellList.add(j, cellLst);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Create TableView View model class to group view models of TableView
        TableViewModel tableViewModel = new TableViewModel(this, rowHeaderList, columnHeaderList, cellList);
        // A new adapter on every render replaces any earlier one.
        TableViewAdapter tableViewAdapter = new TableViewAdapter(this, tableViewModel, "Category");
        mTableView.setAdapter(tableViewAdapter);

        mTableView.setTableViewListener(new TableViewListener(mTableView));

        // Load the data to the TableView
        tableViewAdapter.setAllItems(tableViewModel.getColumnHeaderList(), tableViewModel
                .getRowHeaderList(), tableViewModel.getCellList());

    }
}
