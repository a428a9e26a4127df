package com.renroza.salesdiary.retailer;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductsDB;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for a retailer during a visit. It lists recent stock entries and sends removal requests
 * tagged with the current beat, schedule and visit.
 */
public class ConfigurableRetailerActionsFragment extends BaseFragment {

    boolean unscheduled_visit;

    String starting_date, currentTime;

    int retailer_id, beatplanid, beatscheduleid;

    boolean onBackPressed;

    int activeVisitID;

    /**
     * Set by LoadStocks after the stock list loads.
     */
    boolean stockCompleted;
    private OEDataRow retailerRow;
    private LinearLayout layoutStocks, layoutNoStocks;
    private TextView lastStockTime;

    public class LoadStocks extends AsyncTask<String, Void, Cursor> {

        Context context;

        public LoadStocks(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Cursor doInBackground(String... not_required) {
            Cursor c = null;
            // Sorting by stock_date descending makes the first row the newest, which the summary
            // below relies on. The date filter compares text, so starting_date must be in the same
            // yyyy-MM-dd form that strftime produces.
            String qry = "select pp.default_code, ps.quantity, pu.name as uom, ps.stock_date from product_product as pp left join retailer_product_stock as ps on ps.product_id = pp.id left join product_uom as pu on ps.uom_id = pu.id where ps.retailer_id = " + retailer_id + " and " +
                    "strftime('%Y-%m-%d',ps.stock_date) >= '" + starting_date + "' order by ps.stock_date desc";
            try {
                c = new ProductsDB(context).RawQuery(qry);
            } catch (Exception er) {
                er.printStackTrace();
            }
            return c;
        }

        @Override
        protected void onPostExecute(Cursor c) {
            super.onPostExecute(c);
            try {
                List<OEDataRow> stocks = new ArrayList<OEDataRow>();
                List<OEColumn> viewcolums = new ArrayList<OEColumn>();
                viewcolums.add(new OEColumn("default_code", "Product Code", BaseFields.varchar(25)));
                viewcolums.add(new OEColumn("quantity", "Product Quantity", BaseFields.numeric()));
                viewcolums.add(new OEColumn("uom", "Product UOM", BaseFields.varchar(25)));
                viewcolums.add(new OEColumn("stock_date", "Product Stock Date", BaseFields.varchar(25)));
                // When the cursor has no rows, the stock and no-stock layouts keep whatever
                // visibility they already had.
                if (c.getCount() > 0) {
                    layoutNoStocks.setVisibility(View.GONE);
                    layoutStocks.setVisibility(View.VISIBLE);
                    if (c.moveToFirst()) {
                        do {
                            OEDataRow row = new OEDataRow();
                            // data corresponding to product
                            for (OEColumn col : viewcolums) {
                                Object data = new RetailerProductStockDB(context).createRowData(col, c);
                                row.put(col.getName(), data);
                            }
                            stocks.add(row);
                        }
                        while (c.moveToNext());
                    }
                    if (c != null)
                        c.close();
                    // The first row is the most recent entry because of the query's sort order.
                    if (stocks.size() > 0) {
                        String day = OEDate.getInterval(stocks.get(0).getLocalDateTime("stock_date"));
                        lastStockTime.setText(day + " ago");
                        // The newest stock entry counts as this visit's stock if it is under 20 of
                        // these units older than currentTime. For example, stock at 10:05 and
                        // currentTime 10:20 give 15, so stockCompleted is true.
                        long minute = timeBetween(currentTime, stocks.get(0).getLocalDateTime("stock_date"));
                        if (minute < 20)
                            stockCompleted = true;
                        else
                            stockCompleted = false;
                    } else
                        lastStockTime.setVisibility(View.GONE);
                }
            } catch (Exception er) {
                er.printStackTrace();
                Log.e("RetailerDialog->Stocks", er.getMessage());
            }
        }
    }

    public class RequestRetailerRemoval extends AsyncTask<Void, Void, String> {

        private final String reseaon;

        Context mContext;
        ProgressDialog pd;
        /**
         * The default message is shown unless doInBackground replaces it with a more specific
         * reason before returning "failed".
         */
        String Error = "Failed to remove retailer, Contact support team.";

        public RequestRetailerRemoval(Context context, String reason) {
            mContext = context;
            reseaon = reason;
        }

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(mContext);
            pd.setTitle("Retailer Removal");
            pd.setMessage("Requesting Retailer Removal . . . ");
            pd.setCancelable(true);
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                OEValues row = new OEValues();
                List<OEDataRow> records = new ArrayList<OEDataRow>();
                BeatPlanRetailerDB db = new BeatPlanRetailerDB(getActivity());
                // With the approval module installed, rows are marked with mid "unlink" instead of
                // remove=true. The comment is stored either way.
                if (ModulesConfig.IsInstalled("feature_beat_retailer_remove_approve", getActivity())){
                    row.put("mid", "unlink");
                }else {
                    row.put("remove", true);
                }
                row.put("comment", reseaon);
                if (reseaon.equalsIgnoreCase("Shop closed")) {
                    // "Shop closed" matches the retailer's rows in every beat plan, so the
                    // retailer leaves all beats, not just this one.
                    records = db.select("retailer_id = ?", new String[]{retailerRow.getInt("id") + ""});
                } else if (reseaon.equalsIgnoreCase("Not in this beat")) {
                    float latitude = 0;
                    float longitude = 0;
                    if (retailerRow.getFloat("partner_longitude") > 0 && retailerRow.getFloat("partner_latitude") > 0) {
                        latitude = Float.parseFloat(retailerRow.getFloat("partner_latitude").toString());
                        longitude = Float.parseFloat(retailerRow.getFloat("partner_longitude").toString());
                    }

                    // "Not in this beat" needs both coordinates above zero. Otherwise it returns
                    // "failed" with a location message and no row is changed.
                    if (latitude > 0 && longitude > 0) {
                        records = db.select("retailer_id = ? and beat_plan_id = ? ", new String[]{retailerRow.getInt("id") + "", beatplanid + ""});
                    }else{
                        Error = "Kindly set retailer location before removing from this beat ...";
                        return "failed";
                    }
                } else {
                    // Any reason other than the two named ones updates only the first matching row
                    // for this retailer and beat plan.
                    records = db.select("retailer_id = ? and beat_plan_id = ? ", new String[]{retailerRow.getInt("id") + "", beatplanid + ""}).subList(0, 1);
                }

                if (records.size() > 0) {
                    for (OEDataRow rec : records) {
                        db.update(row, rec.getInt("id"));
                    }
                    // One "Remove" activity is logged per request, however many rows were updated.
                    BeatOrdersDB beat = new BeatOrdersDB(getActivity());
                    beat.CreateBeatActivity("Remove", retailerRow.getInt("id"), beatplanid, beatscheduleid, "CRUD", unscheduled_visit, activeVisitID);
                    try {
                        // A failed upload still counts as a successful removal.
                        RetailerService.PerformUpload(mContext);
                    } catch (Exception er) {
                        er.printStackTrace();
                    }
                }else{
                    Error = "Failed to find any beat retailers to remove ...";
                    return "failed";
                }
                return "success";
            } catch (Exception er) {
                er.printStackTrace();
                aLog.error(er);
                return "failed";
            }
        }

        @Override
        protected void onPostExecute(String status) {
            // Only the exact status "success", in any letter case, closes the screen. Every other
            // status shows the warning dialog with the current message.
            if (status.equalsIgnoreCase("success")) {
                Toast.makeText(getActivity(), "Retailer Removed Successfully", Toast.LENGTH_LONG).show();
                scope.main().onBackPressed();
            } else {
                new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Remove Retailer Alert")
                        .setContentText(Error)
                        .show();
            }
            // The progress dialog is dismissed after the result is shown, whether the removal
            // succeeded or failed.
            if (pd != null) {
                pd.dismiss();
            }
            super.onPostExecute(status);

        }
    }

}
