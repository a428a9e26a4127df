/*
 * Runs a developer-only load test. It fills the local database with random beat activities, sale
 * orders and order lines, then runs the order sync after each round. The start button checks
 * developer access and an active location track, then launches TestData, an AsyncTask. Its
 * background loop picks random retailers and beat schedules, calls CreateOrders and
 * CreateOrderItems, and finally calls OrdersService.performSyncData. Progress lives in static
 * volatile counters and a stop flag, which the stop button resets, and is shown in a progress
 * dialog and in one notification that each stage rebuilds. Retailer, schedule and product rows are
 * loaded once into static lists and reused.
 */
package com.renroza.salesdiary.test;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.device.DeviceDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.orders.OrdersService;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.strongloop.StrongloopWrapper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The fragment offers no drawer menus and no database helper, and its only view is the test form.
 */
public class TestFragment extends BaseFragment {
    public static final BaseLogger aLog = BaseLogger.getLogger("TestFragment");
    StrongloopWrapper mOpenERP = null;
    OEUser user = null;
    /**
     * Started counts rounds begun, completed counts rounds that got through the sync, and failed
     * counts rounds that threw. Only the stop button resets all three.
     */
    public static volatile int completedthreads = 0;
    public static volatile int startedthreads = 0;
    public static volatile int failedthreads = 0;
    /**
     * Checked at the start of each round. Setting it to true makes the background loop break
     * before the next round, not in the middle of the current one.
     */
    public static volatile boolean stopTesting = false;
    public static Notification notification = null;
    /**
     * Fetched from the first context that needs it and then reused by every later TestData run.
     */
    public static NotificationManager manager = null;
    View rootView = null;
    CheckBox enableOrder = null;
    CheckBox enableFeedback = null;
    Button startTest = null;
    Button stopTest = null;
    EditText numberofcount = null;
    EditText endcount = null;
    EditText intervalText = null;
    PendingIntent pendingIntent = null;
    /**
     * These caches are filled lazily by the getRandom methods and shared by all fragment
     * instances. They are reloaded only when null or empty.
     */
    public static List<OEDataRow> retailers = null;
    public static List<OEDataRow> products = null;
    public static List<OEDataRow> beatschedules =null;

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public Object databaseHelper(Context context) {
        return null;
    }

    @Override
    public String setFragmentTitle() {
        return "Test Page";
    }
    /**
     * Stays false unless the first device row has developer_device set to true.
     */
    boolean isDeveloper = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Any failure here is swallowed, including an empty device table where get(0) throws.
            // That leaves isDeveloper false, which blocks the start button.
            List<OEDataRow> deviceDBS = (new DeviceDB(getActivity())).select();
            OEDataRow deviceDB = deviceDBS.get(0);
            isDeveloper = deviceDB.getBoolean("developer_device");
        } catch (Exception ex) {

        }
        rootView = inflater.inflate(R.layout.fragment_test, container, false);
        enableOrder = (CheckBox) rootView.findViewById(R.id.saleOrderChk);
        enableFeedback = (CheckBox) rootView.findViewById(R.id.feedbackChk);
        startTest = (Button) rootView.findViewById(R.id.testButton);
        intervalText = (EditText) rootView.findViewById(R.id.interval);
        stopTest = (Button) rootView.findViewById(R.id.cancelButton);
        numberofcount = (EditText) rootView.findViewById(R.id.numberofcount);
        endcount = (EditText) rootView.findViewById(R.id.endcount);
        try {
            startTest.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    if (isDeveloper) {
                        // A track id above zero is required because CreateOrders stores the
                        // tracker's track id on every activity and order it writes.
                        if (MainActivity.getLocationTracker()._Track_Id > 0) {
                            try {
                                stopTesting = false;
                                // The user read here supplies the salesman, user, team and company
                                // fields in CreateOrders, which leaves those fields out when it is
                                // null.
                                user = OEUser.current(getActivity());
                                // An empty or non-numeric value in either field throws
                                // NumberFormatException. That shows the "Enter Interval" toast and
                                // leaves the button enabled.
                                int count = Integer.parseInt(numberofcount.getText().toString());
                                int endCount = Integer.parseInt(endcount.getText().toString());
                                startTestAlarm(getActivity(), count, endCount);
                                // Disabled so a second run cannot start alongside this one. Only
                                // the stop button enables it again, and finishing the run does
                                // not.
                                startTest.setEnabled(false);
                            } catch (Exception ex) {
                                Toast.makeText(getActivity(), "Enter Interval", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), "Track not Initialized", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "You do not have developer access", Toast.LENGTH_SHORT).show();
                    }

                }
            });

            stopTest.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    // If a round is still running, its completed or failed increment lands on the
                    // freshly zeroed counters.
                    stopTesting = true;
                    completedthreads = 0;
                    startedthreads = 0;
                    failedthreads = 0;
                    startTest.setEnabled(true);
                }
            });
        } catch (Exception ex) {
            aLog.error(ex);
        }
        return rootView;
    }

    public void startTestAlarm(Context context, int number_of_records, int endcount) {
        // The checkbox states are read once here, so toggling them during a run has no effect.
        TestData testData = new TestData(context, enableOrder.isChecked(), enableFeedback.isChecked(), number_of_records, endcount);
        testData.execute();
    }


    public class TestData extends AsyncTask<Integer, String, Integer> {
        SweetAlertDialog pDialog;
        int totalcount = 0;
        int number_of_records = 0;
        Context context;
        boolean createorder;
        boolean createfeedback;
        public TestData(Context context,boolean createorder,boolean createfeedback,int number_of_records, int endcount) {
            this.context = context;
            // endcount sets the number of rounds and number_of_records sets the retailers per
            // round. For example, 5 and 3 give up to 5 rounds of up to 3 orders each, and each
            // order gets 10 lines.
            this.totalcount = endcount;
            this.createfeedback = createfeedback;
            this.createorder = createorder;
            this.number_of_records = number_of_records;
        }

        @Override
        protected void onPreExecute() {
            pDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.setTitleText("Testing orders - 0/0/0");
            // Not cancelable, so it stays on screen until onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.salesdiary_icon)
                    .setChannelId("default_channel_id")
                    .setContentTitle("Testing Service")
                    .setContentText("Calls:" + startedthreads);
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            style.setBigContentTitle("Testing details:");
            style.addLine("Started :" + startedthreads);
            style.addLine("Completed:" + completedthreads);
            style.addLine("failed:" + failedthreads);
            builder.setStyle(style);

            notification = builder.build();

            if (manager == null) {
                manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // The fixed id 999 makes each later notify in this class replace this same
            // notification instead of adding a new one.
            manager.notify(999, notification);




            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer aVoid) {
            // Shows the final counts once the loop ends, whether all rounds ran or the stop flag
            // broke it early.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.salesdiary_icon)
                    .setChannelId("default_channel_id")
                    .setContentTitle("Testing Service")
                    .setContentText("Calls:" + startedthreads);
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            style.setBigContentTitle("Testing details:");
            style.addLine("Started :" + startedthreads);
            style.addLine("Completed:" + completedthreads);
            style.addLine("failed:" + failedthreads);
            builder.setStyle(style);
            notification = builder.build();

            if (manager == null) {
                manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            manager.notify(999, notification);
            pDialog.dismissWithAnimation();
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.salesdiary_icon)
                    .setChannelId("default_channel_id")
                    .setContentTitle("Testing Service")
                    .setContentText("Calls:" + startedthreads);

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle("Testing details:");
            inboxStyle.addLine("Started :" + startedthreads);
            inboxStyle.addLine("Completed:" + completedthreads);
            inboxStyle.addLine("failed:" + failedthreads);

            // The title puts the stage label before started/completed/failed, so after two good
            // rounds the third shows "Syncing orders - 3/2/0".
            pDialog.setTitleText(values[0] + " - " + startedthreads + "/" + completedthreads + "/" + failedthreads);
            builder.setStyle(inboxStyle);
            notification = builder.build();

            if (manager == null) {
                manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            manager.notify(999, notification);
            super.onProgressUpdate(values);
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            int returnValue = 0;
            // Each pass is one round that counts as started, completed or failed.
            for (int i = 0; i < totalcount; i++) {
                try {
                    if (!stopTesting) {
                        startedthreads++;
                        publishProgress("Starting");
                        // These locals hide the static caches of the same name, which the
                        // getRandom methods still fill.
                        List<OEDataRow> retailers = new ArrayList<OEDataRow>();
                        List<OEDataRow> beatschedules = new ArrayList<OEDataRow>();
                        for (int rt = 0; rt < number_of_records; rt++) {
                            retailers.add(getRandomRetailer(context));
                            // One schedule is drawn per record, but CreateOrders is given only the
                            // first.
                            beatschedules.add(getRandomBeatSchedule(context));
                        }
                        if (createorder) {
                            // With number_of_records at 0, get(0) throws and the round counts as
                            // failed. A null result from CreateOrders makes orders.size() throw,
                            // which also counts as failed.
                            List<Integer> orders = CreateOrders(context, retailers, beatschedules.get(0));
                            publishProgress("Order Created");
                            if (orders.size() > 0) {
                                CreateOrderItems(context, orders);
                            }
                        }
                        // This stage label is published even when order creation is switched off.
                        publishProgress("Item Created");

                        publishProgress("Syncing orders");
                        // The sync runs every round whether or not orders were created.
                        OrdersService.performSyncData(context, true);
                        completedthreads++;
                    } else {
                        break;
                    }
                } catch (Exception ex) {
                    aLog.error(ex);
                    // A failed round is counted and the loop goes on to the next round.
                    failedthreads++;
                }
            }
            return returnValue;
        }
    }
    public OEDataRow getRandomRetailer(Context context) throws Exception {
        // Loads the table once. If it is empty, nextInt(0) throws IllegalArgumentException to the
        // caller, which in doInBackground fails the round.
        if (retailers == null || retailers.size() < 1) {
            RetailerDB retailerDB = new RetailerDB(context);
            retailers = retailerDB.select();
        }
        Random random = new Random();
        int index = random.nextInt(retailers.size());
        return retailers.get(index);
    }

    public OEDataRow getRandomBeatSchedule(Context context) throws Exception{
        if (beatschedules == null || beatschedules.size()<1){
            BeatScheduleDB beatScheduleDB = new BeatScheduleDB(context);
            beatschedules = beatScheduleDB.select();
        }
        Random random = new Random();
        int index = random.nextInt(beatschedules.size());
        return beatschedules.get(index);
    }

    public OEDataRow getRandomProduct(Context context) throws Exception {
        if (products == null || products.size() < 1) {
            ProductsDB productsDB = new ProductsDB(context);
            products = productsDB.select();
        }
        Random random = new Random();
        int index = random.nextInt(products.size());
        return products.get(index);
    }

    /**
     * Gives each order id ten random lines and then stores their price total on the order.
     */
    void CreateOrderItems(Context context, List<Integer> orderRows) {
        try {
            OrdersDB ordersDB = new OrdersDB(context);
            OrderItemDB orderItemDB = new OrderItemDB(context);
            for (Integer oeDataRow : orderRows) {
                double amount_total = 0;
                // Exactly ten lines per order, and the same product can be picked more than once.
                for (int i = 1; i <= 10; i++) {
                    OEDataRow product = getRandomProduct(context);
                    OEValues values = new OEValues();
                    values.put("product_id", product.getInt("id"));
                    values.put("name", product.getString("name"));
                    values.put("type", product.getString("normal"));
                    values.put("foc", false);
                    values.put("product_uom", product.getM2ORecord("uom_id").getValue());
                    Random random = new Random();
                    // nextInt(30) yields 0 to 29, and a 0 is bumped to 1, so quantities run from 1
                    // to 29.
                    int quantity = random.nextInt(30);
                    if (quantity == 0) {
                        quantity = 1;
                    }
                    values.put("product_uom_qty", quantity);
                    values.put("order_id", oeDataRow);
                    // The unit price is stored as read by getString, while the total below reads
                    // the same field with getFloat.
                    values.put("price_unit", product.getString("lst_price"));
                    values.put("state", "draft");
                    orderItemDB.create(values);
                    // For example, lst_price 12.5 with quantity 4 adds 50 to the running total.
                    amount_total = amount_total + (product.getFloat("lst_price") * quantity);
                }
                OEValues v = new OEValues();
                v.put("amount_total", amount_total);
                // Writes the total back and passes UN_SYNCED as the sync status for this update.
                ordersDB.update(v, oeDataRow, OEDatabase.SYNC_STATUS.UN_SYNCED);
            }
        } catch (Exception ex) {
            // A failure stops the remaining orders, while lines already written stay in the table.
            aLog.error(ex);
        }
    }

    /**
     * Creates one beat activity and one draft order per retailer, all tied to the given schedule,
     * and returns the new order ids. It returns null if the shared setup fails.
     */
    List<Integer> CreateOrders(Context context, List<OEDataRow> retailerRows, OEDataRow beatGeneralSchedule) {
        List<Integer> orders = new ArrayList<Integer>();

        try {
            OrdersDB ordersDB = new OrdersDB(context);
            BeatOrdersDB beatOrdersDB = new BeatOrdersDB(context);
            DistributorDB distributorDB = new DistributorDB(context);
            List<OEDataRow> distibutors = distributorDB.select();
            // Uses the first distributor row; an empty table makes get(0) throw, and the method
            // then returns null.
            OEDataRow distributor = distibutors.get(0);
            int areaId = distributor.getInt("id");
            // The beat plan record is browsed so its territory can be read and stored on every
            // order.
            OEDataRow beatPlanRecord = beatGeneralSchedule.getM2ORecord("beat_plan_id").browse();
            OEM2ORecord territoryRecord = beatPlanRecord.getM2ORecord("territory_id");
            int territoryId = territoryRecord.getID();

            // A retailer whose activity or order cannot be created is skipped silently
            for (OEDataRow retailerRow : retailerRows) {
                try {
                    // Each activity starts from the values returned by GetLocation and then gets
                    // the track, retailer and comment fields.
                    OEValues db_beat_order_t = beatOrdersDB.GetLocation();
                    db_beat_order_t.put("track_id", MainActivity.getLocationTracker().get_Track_Id());
                    db_beat_order_t.put("retailer_id", retailerRow.getInt("id"));
                    db_beat_order_t.put("comments", "Test Beat Order");
                    BeatActivityTypeDB activityTypeDB = new BeatActivityTypeDB(context);
                    try {
                        // The pattern has no wildcards, so it matches only action types that
                        // compare equal to "Order" under LIKE. With no match, type_id is left
                        // unset.
                        List<OEDataRow> activityrows = activityTypeDB.select("action_type like ?", new String[]{"Order"});
                        if (activityrows.size() != 0) {
                            OEDataRow activityRow;
                            try {
                                activityRow = activityrows.get(0);
                            } catch (Exception ex) {
                                // Skips this retailer, so no activity or order is created for it.
                                continue;
                            }
                            db_beat_order_t.put("type_id", activityRow.getInt("id"));
                        }
                        db_beat_order_t.put("beat_plan_id", beatGeneralSchedule.getM2ORecord("beat_plan_id").getValue());
                        db_beat_order_t.put("retailer_id", retailerRow.getInt("id"));
                        db_beat_order_t.put("retailer_name", retailerRow.getString("name"));
                        db_beat_order_t.put("beat_schedule_id", beatGeneralSchedule.getInt("id"));
                        if (user != null) {
                            db_beat_order_t.put("salesman_id", user.getUserId());
                        }
                        // The new activity row id is stored on the order as activity_id, linking
                        // the two records.
                        int activity_id = (int) beatOrdersDB.create(db_beat_order_t);
                        OEValues db_beat_order = ordersDB.GetLocation();
                        db_beat_order.put("track_id", MainActivity.getLocationTracker()._Track_Id);
                        db_beat_order.put("date_order", OEDate.getDate());
                        db_beat_order.put("partner_id", retailerRow.getInt("id"));
                        db_beat_order.put("amount_total", 0);
                        // The price list id is fixed at 1 for every test order.
                        db_beat_order.put("pricelist_id", 1);
                        db_beat_order.put("state", "draft");
                        db_beat_order.put("note", "New Order");
                        db_beat_order.put("activity_id", activity_id);
                        db_beat_order.put("schedule_id", beatGeneralSchedule.getInt("id"));
                        db_beat_order.put("beat_plan_id", beatGeneralSchedule.getM2ORecord("beat_plan_id").getValue());
                        db_beat_order.put("zone_id", retailerRow.getM2ORecord("zone_id").getValue());
                        db_beat_order.put("area_id", retailerRow.getM2ORecord("area_id").getValue());
                        if (user != null) {
                            db_beat_order.put("user_id", user.getUserId());
                            db_beat_order.put("team_id", user.getDefaultTeam());
                            db_beat_order.put("company_id", user.getCompanyId());
                        }
                        db_beat_order.put("distributor_id", areaId);
                        db_beat_order.put("territory_id", territoryId);
                        // The order is created with SYNCED status. CreateOrderItems later updates
                        // it with UN_SYNCED when it writes the total.
                        int order_id = (int) ordersDB.create(db_beat_order, OEDatabase.SYNC_STATUS.SYNCED);
                        orders.add(order_id);
                    } catch (Exception ex) {
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
            // Reached when the distributor or beat plan lookups fail, before any retailer is
            // processed.
            return null;
        }


        return orders;
    }

}
