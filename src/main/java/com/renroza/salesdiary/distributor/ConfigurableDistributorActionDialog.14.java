package com.renroza.salesdiary.distributor;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.audit.AuditDB;
import com.renroza.salesdiary.base.BaseRecyclerQuestionnaireFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.productcomplaint.ProductComplaintDB;
import com.renroza.salesdiary.profiling.QuestionnaireDB;
import com.renroza.salesdiary.retailer.ComplaintAdapter;
import com.renroza.salesdiary.retailer.MarketAssessmentAdapter;
import com.renroza.salesdiary.retailer.ShelfAdapter;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;

public class ConfigurableDistributorActionDialog extends BaseFragment
        implements LocationPicker.LocationPickerListener {

    LinearLayout out_of_stock_lyt, audit_lyt, layoutStocksNew, layoutkyc;

    TextView distributor_stockcard_stock_qty, distributor_stockcard_stock_value, distributor_stockcard_out_of_stock;
    Bundle bundle;
    Context context;
    ComplaintAdapter mComplaintAdapter;
    ShelfAdapter mShelfAdapter;
    StockAdapter mStockAdapter;
    MarketAssessmentAdapter mkycAdapter;
    int partner_id;
    private int distributorID = 0;
    private TextView lastCompalaintTime, lastShelfTime, lastStockTime;
    OEDataRow distributorRow;
    String currentTime = "";

    /**
     * Each flag is set only when its loader finds a recent enough entry, and no loader here ever
     * sets one back to false.
     */
    boolean
            complaintCompleted,
            stockCompleted,
            shelfCompleted;
    public void VerifyBeforeCheckIn(Bundle extras) {

        //CheckOut Validation - Check If Already CheckedIn into Another Location
        final List<OEDataRow> alreadyCheckedIn = CheckIfAlreadyCheckedIN();

        if (alreadyCheckedIn.size() == 0) {
            retailerCheckIn(extras);
        } else {
            // The check-in goes ahead only when the single open check-in belongs to this
            // distributor.
            if (alreadyCheckedIn.size() == 1 && alreadyCheckedIn.get(0).getInt("retailer_id") == distributorID)
                retailerCheckIn(bundle);
            else {

                String msg = alreadyCheckedIn.size() == 1 ? "Kindly Check-Out of " + alreadyCheckedIn.get(0).getString("retailer_name") :
                        "Kindly Check-Out of " + alreadyCheckedIn.size() + " Stores, kindly come back after checking out!";

                ShowCustomAlertDialog(mContext, "Already Checked In", msg, "GO TO CHECK-OUT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Even when several stores are open, the button opens the first one
                        // returned.
                        distributorID = alreadyCheckedIn.get(0).getInt("retailer_id");
                        scope.main().startChildListFragment(new ConfigurableDistributorActionDialog(), distributorID, false);
                    }
                }, "CANCEL", null);
            }
        }

    }

    @Override
    public String setFragmentTitle() {
        return "Distributor Actions";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    public class LoadComplaints extends AsyncTask<String, Void, Cursor> {
        List<OEDataRow> itemlist;
        Context context;

        public LoadComplaints(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            itemlist = new ArrayList<>();
            // An empty row is kept at index 0 ahead of the records, so real complaints start at
            // index 1. A size above 1 means at least one complaint exists, and index 1 is the
            // newest because of "order by id desc".
            itemlist.add(new OEDataRow());
        }

        @Override
        protected Cursor doInBackground(String... params) {
            try {
                List<OEDataRow> compList = new ProductComplaintDB(context).selectRaw("partner_id = " + partner_id, "order by id desc");
                // A failed query is only logged, which leaves just the placeholder row, so the
                // card shows as empty.
                itemlist.addAll(compList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            try {
                if (cursor != null)
                    cursor.close();
                if (itemlist.size() > 1) {
                    lastCompalaintTime.setText(OEDate.getInterval(itemlist.get(1).getLocalDateTime("create_date")) + " ago");

                    long diff = timeBetween(currentTime, itemlist.get(1).getLocalDateTime("device_time"));
                    // The complaint card counts as done only when the newest complaint's
                    // device_time is less than 24 units of timeBetween before currentTime.
                    complaintCompleted = !(diff >= 24);
                } else {
                    lastCompalaintTime.setVisibility(View.GONE);
                }
                mComplaintAdapter.setData(context, itemlist, partner_id, 0, 0, 0);
                refreshLayout();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->Comp", e.getMessage());
            }

        }
    }

    public class LoadStocks extends AsyncTask<String, Void, Cursor> {
        List<OEDataRow> itemlist;
        Context context;

        public LoadStocks(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            itemlist = new ArrayList<>();
            // As with complaints, index 0 is a placeholder, and index 1 is the audit with the
            // latest start_date.
            itemlist.add(new OEDataRow());
        }

        @Override
        protected Cursor doInBackground(String... params) {
            try {
                List<OEDataRow> stockList = new AuditDB(context).selectRaw("partner_id = " + partner_id, "order by start_date desc");
                itemlist.addAll(stockList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            try {
                List<OEDataRow> dstock = new ResTerritoryDB(context).getDistributorsStockDetails(partner_id);
                int dstockSize = dstock.size();
                // Only the first stock-details row is used. Fields it lacks are shown as "N/A",
                // and the stock value is rounded to 2 decimals.
                if (dstockSize > 0) {

                    if (dstock.get(0).hasField("total_stock"))
                        distributor_stockcard_stock_qty.setText(dstock.get(0).getString("total_stock"));
                    else
                        distributor_stockcard_stock_qty.setText("N/A");

                    if (dstock.get(0).hasField("out_of_stock"))
                        distributor_stockcard_out_of_stock.setText(dstock.get(0).getString("out_of_stock"));
                    else
                        distributor_stockcard_out_of_stock.setText("N/A");

                    if (dstock.get(0).hasField("stock_value"))
                        distributor_stockcard_stock_value.setText(MathHelper.round(dstock.get(0).getDouble("stock_value").doubleValue(), 2).toString());
                    else
                        distributor_stockcard_stock_value.setText("N/A");

                }


                // When the distributor audit module is installed, the audit layout replaces the
                // plain stock layout.
                if (ModulesConfig.IsInstalled("module_distributor_audit", getActivity())) {
                    layoutStocksNew.setVisibility(View.GONE);
                    audit_lyt.setVisibility(View.VISIBLE);
                } else {
                    layoutStocksNew.setVisibility(View.VISIBLE);
                    audit_lyt.setVisibility(View.GONE);
                }

                // The out-of-stock panel appears only when the live-stock feature is installed.
                if (!ModulesConfig.IsInstalled("feature_live_stock", mContext)) {
                    out_of_stock_lyt.setVisibility(View.GONE);

                } else {
                    out_of_stock_lyt.setVisibility(View.VISIBLE);
                }

                if (cursor != null)
                    cursor.close();
                if (itemlist.size() > 1) {
                    lastStockTime.setText(OEDate.getInterval(itemlist.get(1).getLocalDateTime("start_date")) + " ago");
                    long diff = timeBetween(currentTime, itemlist.get(1).getLocalDateTime("device_time"));
                    stockCompleted = diff < 24;
                } else {
                    lastStockTime.setVisibility(View.GONE);
                }
                mStockAdapter.setData(context, itemlist, partner_id, 0, 0, 0);
                refreshLayout();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->Comp", e.getMessage());
            }

        }
    }

    public class LoadShelf extends AsyncTask<String, Void, Cursor> {

        List<OEDataRow> itemlist = new ArrayList<>();
        Context context;

        public LoadShelf(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Cursor doInBackground(String... params) {

            try {
                List<OEDataRow> list = new ShelfAnalysisDB(mContext).select("partner_id = ? ", new String[]{"" + partner_id});

                // The list is built as an "add" row, then the shelf records, then a "viewAll" row.
                // A size above 2 therefore means at least one record, and that record sits at
                // index 1. The select has no ordering, so index 1 is whichever record comes back
                // first.
                OEDataRow addRow = new OEDataRow();
                addRow.put("type", "add");
                itemlist.add(addRow);

                for (OEDataRow d : list) {

                    itemlist.add(d);
                }

                OEDataRow viewAll = new OEDataRow();
                viewAll.put("type", "viewAll");
                itemlist.add(viewAll);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            try {
                mShelfAdapter.setData(getActivity(), itemlist, partner_id, 0, 0, 0, 0, "distributor");

                if (itemlist.size() > 2) {
                    try {
                        lastShelfTime.setText(OEDate.getInterval(itemlist.get(1).getLocalDateTime("device_time")) + " ago");
                        long diff = timeBetween(currentTime, itemlist.get(1).getLocalDateTime("device_time"));
                        shelfCompleted = diff < 24;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        lastShelfTime.setVisibility(View.GONE);
                    }
                } else {
                    lastShelfTime.setVisibility(View.GONE);
                }
                refreshLayout();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->Shelf", e.getMessage());
            }

        }
    }

    public class LoadKyc extends AsyncTask<String, Void, List<OEDataRow>> {
        Context context;

        public LoadKyc(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected List<OEDataRow> doInBackground(String... params) {
            List<OEDataRow> kycList = new ArrayList<>();
            try {
                // The end_date filter compares text, so it works only while OEDate.getDay() yields
                // the same yyyy-MM-dd shape that strftime produces here.
                kycList = new QuestionnaireDB(context)
                        .selectRaw(" active = 'true' AND type = 'distributor kyc' and strftime('%Y-%m-%d',end_date) >= '" + OEDate.getDay() + "'");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return kycList;
        }

        @Override
        protected void onPostExecute(List<OEDataRow> kycList) {
            super.onPostExecute(kycList);
            try {

                List<OEDataRow> itemlist = new ArrayList<>();
                // results carry over to the next questionnaire when it is not queried
                int ans_count = 0;
                int score = 0;
                String result_mid = "";
                for (OEDataRow kycRow : kycList) {


                    String typeCondition = "";
                    // The results query runs only for questionnaires whose period is set and is
                    // not "recurring"; any other row skips it and reuses the counts, score and mid
                    // left from the previous questionnaire in the loop.
                    if (kycRow.hasField("period") && !kycRow.getString("period").equalsIgnoreCase("recurring")) {
                        // type condition
                        if (kycRow.hasField("period")) {
                            // Daily matches only results completed today, while weekly, monthly
                            // and yearly accept results from the last 7, 30 or 365 days. Any other
                            // period value leaves typeCondition empty, so every result for this
                            // distributor is counted.
                            if (kycRow.getString("period").equalsIgnoreCase("daily"))
                                typeCondition = " and strftime('%Y-%m-%d',r.completion_date) = '" + OEDate.getDay() + "'";
                            else if (kycRow.getString("period").equalsIgnoreCase("weekly"))
                                typeCondition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(7) + "'";
                                // get one month before
                            else if (kycRow.getString("period").equalsIgnoreCase("monthly"))
                                typeCondition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(30) + "'";
                                // get one year before
                            else if (kycRow.getString("period").equalsIgnoreCase("yearly"))
                                typeCondition = " and strftime('%Y-%m-%d',r.completion_date) >= '" + OEDate.getDayBefore(365) + "'";
                        }
                        // Without GROUP BY, SQLite returns a single aggregate row. The score and
                        // mid columns are then taken from one of the matching results, and
                        // coalesce turns their nulls into 0 and '' when nothing matches.
                        String qry = "select count(distinct pa.question_id) ans_count,coalesce(r.score,0) as score,coalesce(r.mid,'') as result_mid from partner_profiling_answers pa " +
                                " inner join crm_profiling_result r ON pa.result_id = r.id inner join res_distributor rp ON r.partner_id = rp.id " +
                                "where questionnaire_id = " + kycRow.getInt("id") + typeCondition + " and rp.id =" + distributorRow.getInt("id");

                        Cursor cursor = db(getActivity()).RawQuery(qry);
                        if (cursor.moveToFirst()) {
                            // Each row overwrites the running values, so the last row read wins.
                            do {
                                if (!cursor.getString(cursor.getColumnIndex("ans_count")).equalsIgnoreCase("null")) {
                                    ans_count = cursor.getInt(cursor.getColumnIndex("ans_count"));
                                    score = cursor.getInt(cursor.getColumnIndex("score"));
                                    result_mid = cursor.getString(cursor.getColumnIndex("result_mid"));
                                }
                            } while (cursor.moveToNext());
                        }
                    }
                    // The questions count is looked up with result_mid, so for a skipped or
                    // unanswered questionnaire it uses the carried-over or empty mid.
                    int questionsCount = BaseRecyclerQuestionnaireFragment.getQuestionsCount(result_mid, mContext, kycRow);
                    // new row for list
                    OEDataRow one = new OEDataRow();
                    one.put("answerCount", ans_count);
                    one.put("score", score);
                    one.put("questionsCount", questionsCount);
                    one.put("result_mid", result_mid);
                    one.put("name", kycRow.getString("name"));
                    one.put("end_date", OEDate.convertToDisplayDate(kycRow.getString("end_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                    one.put("retailer_id", partner_id);
                    one.put("beat_plan_id", 0);
                    one.put("beat_schedule_id", 0);
                    one.put("questionnaire_id", kycRow.getInt("id"));
                    one.put("type", "distributor kyc");
                    one.put("period", kycRow.getString("period"));
                    itemlist.add(one);
                }
                mkycAdapter.setData(context, itemlist);
                // The KYC section is hidden when no questionnaire is active and unexpired, and
                // nothing here makes it visible again.
                if (itemlist.size() <= 0)
                    layoutkyc.setVisibility(View.GONE);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("RetailerDialog->MI", e.getMessage());
            }
        }
    }
}
