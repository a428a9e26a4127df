package com.renroza.salesdiary.retailer;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.merchandise.MerchandiseMasterDB;
import com.renroza.salesdiary.productcomplaint.ProductComplaintDB;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import com.renroza.salesdiary.requests.RequestAdapter;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a retailer's recent actions (complaints, BTL activities, demos, merchandise, schemes and
 * requests). Each section is filled by its own AsyncTask, and several tasks also set the matching
 * completion flag below.
 */
public class ConfigurableRetailerActionsFragment extends BaseFragment {

    /**
     * starting_date is the lower bound for the SQL date filters and is compared as text.
     * currentTime is the reference for the 24-hour checks.
     */
    String starting_date, currentTime;
    private LinearLayout layoutScheme, layoutNoSchemes;
    private RecyclerView rvSchemes;
    private SchemesAdapter mSchemesAdapter;
    private LinearLayoutManager mSchmesLayoutManager;
    private LinearLayout layoutMultiScheme, layoutNoMultiSchemes;
    private RecyclerView rvMultiBillSchemes;
    private MultiSchemesAdapter mMultiSchemesAdapter;
    private LinearLayoutManager mMultiSchmesLayoutManager;

    private MerchandiseAdapter mMerchandiseAdapter;
    private TextView lastMerchandiseTime;

    private TextView lastActivityTime;
    private ActivityAdapter mActivityAdapter;

    private TextView lastCompalaintTime;
    private ComplaintAdapter mComplaintAdapter;

    private LinearLayout layoutNoDemo;
    private RecyclerView rvDemos;
    private ProductsDemoAdapter mDemoAdapter;

    private RequestAdapter mRequestAdapter;

    /**
     * These ids are read by the task bodies when they run, so they must be set before any task is
     * executed.
     */
    int retailer_id, beatscheduleid, territory_id, beatplanid;

    // Action Completed Flag
    boolean activityCompleted, planogramCompleted, complaintCompleted, schemeCompleted, demoCompleted;

    /**
     * Loads this retailer's product complaints created since starting_date, newest first.
     */
    public class LoadComplaints extends AsyncTask<String, Void, Cursor> {

        Context context;
        public LoadComplaints(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on a worker thread. On any failure the exception is printed and null is returned.
         */
        protected Cursor doInBackground(String... arg0) {

            Cursor c = null;
            try {

                String card_content_complaint = "select id, create_date, comments, notes, status, store_fname, datas_fname from product_complaint " +
                        "where partner_id = " + retailer_id + " and create_date >= '" + starting_date + "' order by id desc";

                ProductComplaintDB _db = new ProductComplaintDB(context);
                c = _db.RawQuery(card_content_complaint);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return c;
        }

        /**
         * Runs on the UI thread, which is why the adapter and views are only touched here.
         */
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);

            try {

                List<OEDataRow> ITEMS = new ArrayList<>();
                List<OEColumn> columns = new ArrayList<>();
                // Set Columns
                columns.add(new OEColumn("id", "id", BaseFields.integer()));
                columns.add(new OEColumn("create_date", "Complaint Created Date", BaseFields.datetime()));
                columns.add(new OEColumn("comments", "Complaint Comments", BaseFields.varchar(256)));
                columns.add(new OEColumn("status", "Complaint Status", BaseFields.varchar(25)));
                columns.add(new OEColumn("notes", "Complaint Notes", BaseFields.varchar(256)));
                columns.add(new OEColumn("store_fname", "Server File Name", BaseFields.varchar(256)));
                columns.add(new OEColumn("datas_fname", "Local File Name", BaseFields.varchar(256)));

                cursor.getCount();
                // Index 0 is a blank row added ahead of the data, so real complaints start at
                // index 1 and size > 1 means at least one was found.
                ITEMS.add(new OEDataRow());

                if (cursor.moveToFirst()) {
                    do {

                        OEDataRow row = new OEDataRow();
                        for (OEColumn column : columns) {
                            row.put(column.getName(), new ProductComplaintDB(context).createRowData(column, cursor));
                        }

                        ITEMS.add(row);
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }

                mComplaintAdapter.setData(context, ITEMS, retailer_id, beatscheduleid, beatplanid, territory_id);

                // Because of the descending id order, index 1 is the most recent complaint.
                if (ITEMS.size() > 1) {

                    lastCompalaintTime.setText(OEDate.getInterval(ITEMS.get(1).getLocalDateTime("create_date")) + " ago");
                    long differentHours = timeBetween(currentTime, ITEMS.get(1).getLocalDateTime("create_date"));
                    // The flag is true only when the latest complaint is under 24 by timeBetween.
                    // For example, 23 keeps it true and 24 clears it. If no complaint exists, the
                    // flag keeps its previous value.
                    complaintCompleted = !(differentHours >= 24);
                } else {
                    lastCompalaintTime.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("RetailerDialog->Comp",ex.getMessage());
            }
        }

    }

    /**
     * Loads BTL activities since starting_date, newest first, and attaches an image to each where
     * one exists.
     */
    public class LoadBTL extends AsyncTask<String, Void, Cursor> {

        Context context;
        /**
         * Filled in doInBackground and read in onPostExecute. The returned cursor is not used for
         * display.
         */
        List<OEDataRow> itemlist;
        public LoadBTL(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            itemlist = new ArrayList<>();
        }

        protected Cursor doInBackground(String... arg0) {

            Cursor c = null;
            try {

                // Collects the ids of every activity type whose action_type is 'BTL'.
                List<Integer> btl_types = new ArrayList<>();
                List<OEDataRow> types = new BeatActivityTypeDB(context).selectRaw("action_type = 'BTL'");
                for(OEDataRow t : types) {
                    btl_types.add(t.getInt("id"));
                }

                // List.toString gives "[3, 7]", and stripping the brackets leaves "3, 7" for the
                // IN clause.
                String card_content_activity = "select bat.name as type, bat.action_type, bo.comments, bo.device_time, bo.type_id, " +
                        "bo.id as activity_id, bo.mid from beat_orders as bo " +
                        "left join beat_activity_type as bat on bo.type_id = bat.id " +
                        "where bo.retailer_id = " + retailer_id + " AND bo.device_time >= '" + starting_date  + "' " +
                        "and bo.type_id  in ("+ btl_types.toString().replace("[","").replace("]","")+") " +
                        "order by bo.device_time desc";

                BeatOrdersDB _db = new BeatOrdersDB(context);
                c = _db.RawQuery(card_content_activity);

                List<OEColumn> columns = new ArrayList<>();
                // Set Columns
                columns.add(new OEColumn("type", "Activity Type", BaseFields.varchar(50)));
                columns.add(new OEColumn("action_type", "Action Type", BaseFields.varchar(50)));
                columns.add(new OEColumn("comments", "Activity Comments", BaseFields.varchar(256)));
                columns.add(new OEColumn("device_time", "Activity Date", BaseFields.datetime()));
                columns.add(new OEColumn("type_id", "Activity Type", BaseFields.integer()));
                columns.add(new OEColumn("activity_id", "Activity ID", BaseFields.integer()));
                columns.add(new OEColumn("mid", "Activity MID", BaseFields.varchar(50)));

                // Blank row at index 0, so activities start at index 1, the same layout the
                // complaint list uses.
                itemlist.add(new OEDataRow());
                c.getCount();

                if (c.moveToFirst()) {
                    do {
                        OEDataRow row = new OEDataRow();

                        // Index 5 is activity_id, the sixth selected column (type, action_type,
                        // comments, device_time, type_id, activity_id).
                        List<OEDataRow> _shelf_orders = new ShelfAnalysisDB(context).selectRaw("activity_id = " + c.getInt(5)); // get activity images by Beat Orders .ID

                        for (OEColumn column : columns) {
                            row.put(column.getName(), new BeatOrdersDB(context).createRowData(column, c));
                        }

                        // Only the first shelf analysis row is used, and only if it has a "datas"
                        // field.
                        if(_shelf_orders.size() > 0) {

                            if(_shelf_orders.get(0).hasField("datas")) {
                                row.put("image", _shelf_orders.get(0).getString("datas"));
                            }
                        }

                        itemlist.add(row);
                    } while (c.moveToNext());
                }
                if (c != null) {
                    c.close();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return c;
        }

        /**
         * The list is passed to the adapter even when it holds only the blank row.
         */
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);

            try {
                mActivityAdapter.setData(context,itemlist,retailer_id, beatplanid, beatscheduleid);
                // Index 1 is the latest activity because of the device_time desc order. The flag
                // is true when that activity is under 24 by timeBetween.
                if (itemlist.size() > 1) {
                    lastActivityTime.setText(OEDate.getInterval(itemlist.get(1).getLocalDateTime("device_time")) + " ago");
                    long differentHours = timeBetween(currentTime, itemlist.get(1).getLocalDateTime("device_time"));
                    activityCompleted = !(differentHours >= 24);
                } else {
                    lastActivityTime.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("RetailerDialog->BTL",ex.getMessage());
            }
        }

    }

    /**
     * Loads Demo activities with the product name and code of each, newest first.
     */
    public class LoadDemos extends AsyncTask<String, Void, List<OEDataRow>> {

        Context context;
        List<OEDataRow> itemlist;
        public LoadDemos(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            itemlist = new ArrayList<>();
        }

        protected List<OEDataRow> doInBackground(String... arg0) {

            try {

                List<Integer> btl_types = new ArrayList<>();
                // Same type filter as the BTL task, but on action_type 'Demo'.
                List<OEDataRow> types = new BeatActivityTypeDB(context).selectRaw("action_type = 'Demo'");
                for(OEDataRow t : types) {
                    btl_types.add(t.getInt("id"));
                }

                String demoQuery = "select bat.name as type, bat.action_type, bo.comments, bo.device_time, bo.type_id, " +
                        "bo.id as activity_id, bo.mid, p.name as product_Name, p.default_code as default_code " +
                        "from beat_orders as bo " +
                        " left join beat_activity_type as bat on bo.type_id = bat.id " +
                        " left join product_product as p on bo.product_id = p.id" +
                        " where bo.retailer_id = " + retailer_id + " AND bo.device_time >= '" + starting_date  + "' " +
                        "and bo.type_id  in ("+ btl_types.toString().replace("[","").replace("]","")+") " +
                        "order by bo.device_time desc";

                BeatOrdersDB _db = new BeatOrdersDB(context);
                Cursor cursor = _db.RawQuery(demoQuery);

                List<OEColumn> columns = new ArrayList<>();
                // Set Columns
                columns.add(new OEColumn("type", "Activity Type", BaseFields.varchar(50)));
                columns.add(new OEColumn("action_type", "Action Type", BaseFields.varchar(50)));
                columns.add(new OEColumn("comments", "Activity Comments", BaseFields.varchar(256)));
                columns.add(new OEColumn("device_time", "Activity Date", BaseFields.datetime()));
                columns.add(new OEColumn("type_id", "Activity Type", BaseFields.integer()));
                columns.add(new OEColumn("activity_id", "Activity ID", BaseFields.integer()));
                columns.add(new OEColumn("mid", "Activity MID", BaseFields.varchar(50)));
                columns.add(new OEColumn("product_Name", "Product", BaseFields.varchar(50)));
                columns.add(new OEColumn("default_code", "default_code", BaseFields.varchar(50)));

                // Blank leading row. If the query throws, the list returned may hold just this
                // row.
                itemlist.add(new OEDataRow());

                if (cursor.moveToFirst()) {
                    do {

                        OEDataRow row = new OEDataRow();
                        for (OEColumn column : columns) {
                            row.put(column.getName(), new BeatOrdersDB(context).createRowData(column, cursor));
                        }

                        itemlist.add(row);
                    } while (cursor.moveToNext());
                }
                cursor.close();

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return itemlist;
        }

        /**
         * demoCompleted is set even when no demos were found.
         */
        protected void onPostExecute(List<OEDataRow> list) {
            super.onPostExecute(list);
            try {
                mDemoAdapter.setData(context, list);
                demoCompleted = true;
                // The list is shown, and the empty-state layout hidden, only when at least one
                // real demo follows the blank row. Otherwise the visibility is left unchanged.
                if(list.size() > 1) {
                    rvDemos.setVisibility(View.VISIBLE);
                    layoutNoDemo.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("RetailerDialog->DEMO",ex.getMessage());
            }
        }

    }

    /**
     * Loads this retailer's merchandise records for the current salesman, ordered by date
     * descending.
     */
    public class LoadMerchandise extends AsyncTask<String, Void, Cursor> {

        Context context;
        List<OEDataRow> itemlist;
        public LoadMerchandise(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            itemlist = new ArrayList<>();
        }

        /**
         * Always returns null. The rows travel to onPostExecute through itemlist.
         */
        protected Cursor doInBackground(String... arg0) {

            Cursor c = null;
            try {

                // Blank row at index 0 ahead of the records.
                itemlist.add(new OEDataRow());
                itemlist.addAll(new MerchandiseMasterDB(mContext)
                        .selectRaw("partner_id = " + retailer_id + " and salesman_id = " + OEUser.current(mContext).getUserId(),
                                "order by date desc"));

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return c;
        }

        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);

            try {
                mMerchandiseAdapter.setData(getActivity(), itemlist, retailer_id, beatplanid, beatscheduleid, territory_id, "retailer");
                // The last-time label and planogramCompleted are taken from action_time of the row
                // at index 1. The flag is true when that gap is under 24 by timeBetween.
                if (itemlist.size() > 1) {
                    lastMerchandiseTime.setText(OEDate.getInterval(itemlist.get(1).getLocalDateTime("action_time")) + " ago");
                    long differentHours = timeBetween(currentTime, itemlist.get(1).getLocalDateTime("action_time"));
                    planogramCompleted = !(differentHours >= 24);
                } else {
                    lastMerchandiseTime.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("RetailerDialog->Shelf",ex.getMessage());
            }
        }

    }

    /**
     * Loads the advanced schemes for this retailer and territory into a horizontal list.
     */
    public class LoadSchemes extends AsyncTask<String, Void, String> {

        Context context;
        List<OEDataRow> itemlist;
        public LoadSchemes(Context context) {
            this.context = context;
            itemlist = new ArrayList<>();
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... arg0) {
            String status = "";
            try {
                // The "schemeData" entry of the returned map is cast to a list of rows. If the
                // fetch throws, itemlist keeps its empty list from the constructor.
                itemlist = (List<OEDataRow>) new SaleSchemeDB(context).FetchAdvancedSchemes(retailer_id, "S", "all", territory_id).get("schemeData");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return status;
        }

        protected void onPostExecute(String status) {
            super.onPostExecute(status);

            try {
                // This blank row is appended after the fetched schemes, not placed in front of
                // them.
                itemlist.add(new OEDataRow());
                if(itemlist.size() > 0) {
                    mSchemesAdapter.setData(getActivity(), itemlist);
                    rvSchemes.setAdapter(mSchemesAdapter);
                    rvSchemes.setHasFixedSize(true);
                    rvSchemes.setNestedScrollingEnabled(false);
                    // Horizontal and not reversed, so schemes scroll sideways in fetch order.
                    mSchmesLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                    rvSchemes.setLayoutManager(mSchmesLayoutManager);

                } else {
                    layoutNoSchemes.setVisibility(View.VISIBLE);
                    layoutScheme.setVisibility(View.GONE);
                }
                schemeCompleted = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("RetailerDialog->Scheme",ex.getMessage());
            }
        }

    }

    /**
     * Loads multi-bill schemes for this retailer into a second horizontal list.
     */
    public class LoadMultiBillSchemes extends AsyncTask<String, Void, String> {

        Context context;
        List<OEDataRow> itemlist;
        public LoadMultiBillSchemes(Context context) {
            this.context = context;
            itemlist = new ArrayList<>();
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... arg0) {
            String status = "";
            try {
                SaleSchemeDB db = new SaleSchemeDB(context);
                itemlist = db.FetchMultiBillSchemes(retailer_id, "S");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return status;
        }

        protected void onPostExecute(String status) {
            super.onPostExecute(status);

            try {
                // With no multi-bill schemes, the empty-state layout is shown and the scheme
                // layout is hidden.
                if(itemlist.size() > 0) {
                    mMultiSchemesAdapter.setData(context, itemlist);
                    rvMultiBillSchemes.setAdapter(mMultiSchemesAdapter);
                    rvMultiBillSchemes.setHasFixedSize(true);
                    rvMultiBillSchemes.setNestedScrollingEnabled(false);
                    mMultiSchmesLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                    rvMultiBillSchemes.setLayoutManager(mMultiSchmesLayoutManager);

                } else {
                    layoutNoMultiSchemes.setVisibility(View.VISIBLE);
                    layoutMultiScheme.setVisibility(View.GONE);
                }
                // Shares schemeCompleted with LoadSchemes, so whichever task finishes last sets
                // it, and both set it to true.
                schemeCompleted = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("RetailerDialog->Scheme",ex.getMessage());
            }
        }

    }

    /**
     * Loads outlet change requests for this retailer, newest req_date first.
     */
    public class LoadRequests extends AsyncTask<String, Void, List<OEDataRow>> {

        Context context;
        public LoadRequests(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected List<OEDataRow> doInBackground(String... arg0) {

            List<OEDataRow> ITEMS = new ArrayList<>();
            // The blank row at index 0 is added outside the try, so it is present even when the
            // query fails.
            ITEMS.add(new OEDataRow());

            try {

                ITEMS.addAll(new OutletChangeRequestDB(context).selectRaw("outlet_id = " + retailer_id, "order by req_date desc"));

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return ITEMS;
        }

        /**
         * notifyDataSetChanged redraws the list after setData replaces the rows.
         */
        protected void onPostExecute(List<OEDataRow> items) {
            super.onPostExecute(items);

            try {

                mRequestAdapter.setData(context, items, retailer_id);
                mRequestAdapter.notifyDataSetChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("RetailerDialog->Comp",ex.getMessage());
            }
        }

    }

}
