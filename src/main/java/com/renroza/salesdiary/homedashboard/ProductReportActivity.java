/*
 * Shows a product sales report as a table for the signed-in user, or for a team lead the members
 * getChildTeamMembers returns, over an optional date range from the launching intent. onCreate
 * reads the dates and starts DownloadProductData, which hands two Callables to
 * BaseFragment.PerformAsyncTask. The first calls get_product_report on the mobile_reports server
 * model and stores the returned array in ReportsDB. The second reads that row back through the
 * cached_at timestamp and passes it to initializeTableView. When no row is found, a dialog offers
 * Retry or Go Back.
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

public class ProductReportActivity extends Activity {
    ReportsDB reportsDB;
    private OEUser userData;
    private TableView mTableView;
    /**
     * Date bounds sent verbatim to the server; onCreate sets each to an empty string when its
     * extra is absent, null or empty, so both are non-null once onCreate gets past them.
     */
    String start_date;
    String end_date;
    /**
     * Holds the last_updated value of the last row this instance wrote to ReportsDB. It stays null
     * until a fetch stores productdata, and the reader uses it as the exact lookup key.
     */
    private String cached_at;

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
            // equalsIgnoreCase("") is true only for the empty string, so a whitespace-only date
            // passes through unchanged.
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
            // Reached only if every step above succeeded. Any exception, such as one from a
            // missing extras Bundle or from opening ReportsDB, is just logged and leaves the
            // screen with no fetch and no table.
            this.DownloadProductData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void DownloadProductData() {
        BaseFragment.PerformAsyncTask(this, "Fetching Product Data . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                List<Integer> team_members = new ArrayList<>();
                SalesTeamDB salesTeamDB = new SalesTeamDB(ProductReportActivity.this.getApplicationContext());
                // A team lead reports on the ids of the rows getChildTeamMembers returns for the
                // lead's default team; anyone else reports on their own user id alone.
                if (salesTeamDB.CheckisTeamLead(ProductReportActivity.this.userData.getUserId())) {
                    for (OEDataRow mem : salesTeamDB.getChildTeamMembers(OEUser.current(ProductReportActivity.this.getApplicationContext()).getDefaultTeam())) {
                        team_members.add(mem.getInt("id"));
                    }

                } else {
                    team_members.add(ProductReportActivity.this.userData.getUserId());
                }

                JSONObject params = new JSONObject();
                // member_ids is put as a List, while both date keys always go out as strings,
                // empty when no range was given.
                params.put("member_ids", team_members);
                params.put("start_date", ProductReportActivity.this.start_date);
                params.put("end_date", ProductReportActivity.this.end_date);
                OdooSyncResponse response = new OdooSyncResponse();
                // get() is read at once on the call's return value, and its result field is what
                // the checks below inspect.
                OdooResult result = (new AppScope(ProductReportActivity.this.getApplicationContext())).getServerInstance().callCustomMethod("mobile_reports", "get_product_report", params, null, null, null, response).get().result;
                // A null result leaves the cache untouched. The second Callable then falls back to
                // whatever this screen cached earlier for its date range.
                if (result != null) {
                    try {
                        // Only a result with "productdata" is cached. Each success inserts a new
                        // row and never replaces older ones, so the reader picks the row written here.
                        if (result.has("productdata")) {
                            try {
                                JSONArray data = result.getJSONArray("productdata");
                                String analysis = data.toString();
                                // This format with Locale.ENGLISH gives ASCII digits as
                                // "yyyy-MM-dd HH:mm:ss", so text sorting on last_updated follows
                                // time order.
                                String mDate = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)).format(new Date());
                                OEValues values = new OEValues();
                                values.put("type", "product_data");
                                values.put("last_updated", mDate);
                                values.put("analysis_data", analysis);
                                // cached_at is set only after create returns, so an insert that
                                // throws leaves the reader pointing at the previously written row.
                                ProductReportActivity.this.reportsDB.create(values);
                                ProductReportActivity.this.cached_at = mDate;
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
                // Picks the product_data row written by this screen's latest successful fetch for
                // its date range. That earlier fetch still fills the table after a failed one.
                List<OEDataRow> rows = ProductReportActivity.this.cached_at == null ? new ArrayList<OEDataRow>() : ProductReportActivity.this.reportsDB.select("type = 'product_data' and last_updated = ?", new String[]{ProductReportActivity.this.cached_at});
                // Two fetches that finish within the same second share a last_updated value, so
                // both rows match and whichever row select returns first is shown.
                if (rows.size() > 0) {
                    ProductReportActivity.this.initializeTableView(rows.get(0));
                } else {
                    BaseFragment.ShowAlertDialog(ProductReportActivity.this, "Internet Unavailable", "kindly check your connectivity and retry", "Retry", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // Retry dismisses the dialog and repeats the whole fetch, including
                            // the team lookup.
                            sweetAlertDialog.dismiss();
                            ProductReportActivity.this.DownloadProductData();
                        }
                    }, "Go Back", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // Go Back closes this screen without showing a table.
                            ProductReportActivity.this.finish();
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
            // analysis_data holds the JSONArray text the fetch wrote. An empty array adds no
            // headers or rows, yet the adapter below is still set up with the empty lists.
            JSONArray product_report = new JSONArray(row.getString("analysis_data"));
            if (product_report.length() > 0) {
                // Fourteen headers, one for each cell the loop adds and in the same order; the
                // header ids skip h10.
                columnHeaderList.add(new ColumnHeader("h1", "Product"));
                columnHeaderList.add(new ColumnHeader("h2", "Category"));
                columnHeaderList.add(new ColumnHeader("h3", "Brand"));
                columnHeaderList.add(new ColumnHeader("h4", "MRP"));
                columnHeaderList.add(new ColumnHeader("h5", "HSN"));
                columnHeaderList.add(new ColumnHeader("h6", "Qty"));
                columnHeaderList.add(new ColumnHeader("h7", "Avg Qty"));
                columnHeaderList.add(new ColumnHeader("h8", "Value"));
                columnHeaderList.add(new ColumnHeader("h9", "Avg Value"));
                columnHeaderList.add(new ColumnHeader("h11", "Outlets"));
                columnHeaderList.add(new ColumnHeader("h12", "VC"));
                columnHeaderList.add(new ColumnHeader("h13", "PC"));
                columnHeaderList.add(new ColumnHeader("h14", "UPC"));
                columnHeaderList.add(new ColumnHeader("h15", "Sales/Outlet"));

                for (int _row = 0; _row < product_report.length(); ++_row) {
                    JSONObject jc = product_report.getJSONObject(_row);
                    List<Cell> cells = new ArrayList<>();
                    // Row header ids are the row index and their text is the product's
                    // default_code. Every cell in a row gets the id row index plus "0", so row 12
                    // gives "120" to all fourteen of its cells.
                    rowHeaderList.add(_row, new RowHeader("" + _row, jc.getString("default_code")));

                    cells.add(new Cell(_row+"0", jc.getString("name")));
                    cells.add(new Cell(_row+"0", jc.getString("catgory_name")));
                    cells.add(new Cell(_row+"0", jc.getString("brand_name")));
                    cells.add(new Cell(_row+"0", jc.getString("mrp")));
                    cells.add(new Cell(_row+"0", jc.getString("hsn")));
                    cells.add(new Cell(_row+"0", MathHelper.round(jc.getString("qty_ordered"))));
                    cells.add(new Cell(_row+"0", MathHelper.round(jc.getString("avg_qty_ordered"))));
                    cells.add(new Cell(_row+"0", MathHelper.round(jc.getString("value_ordered"))));
                    cells.add(new Cell(_row+"0", MathHelper.round(jc.getString("avg_value_ordered"))));
                    // The Outlets column is filled from the tc field.
                    cells.add(new Cell(_row+"0", MathHelper.round(jc.getString("tc"))));
                    cells.add(new Cell(_row+"0", MathHelper.round(jc.getString("vc"))));
                    cells.add(new Cell(_row+"0", MathHelper.round(jc.getString("pc"))));
                    cells.add(new Cell(_row+"0", MathHelper.round(jc.getString("upc"))));
                    cells.add(new Cell(_row+"0", MathHelper.round(jc.getString("sales_per_outlet"))));

                    cellList.add(_row, cells);
                }
            }
        } catch (Exception e) {
            // A missing key or bad value ends the loop at that point; rows built before it stay in
            // the lists and are still handed to the table below.
            e.printStackTrace();
        }

        TableViewModel tableViewModel = new TableViewModel(this, rowHeaderList, columnHeaderList, cellList);
        TableViewAdapter tableViewAdapter = new TableViewAdapter(this, tableViewModel, "Code");
        // The adapter is attached to the view before setAllItems gives it the header and cell
        // lists.
        this.mTableView.setAdapter(tableViewAdapter);
        this.mTableView.setTableViewListener(new TableViewListener(this.mTableView));
        tableViewAdapter.setAllItems(tableViewModel.getColumnHeaderList(), tableViewModel.getRowHeaderList(), tableViewModel.getCellList());
    }
}
