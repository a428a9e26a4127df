/*
 * Shows an end-of-day screen for one salesman and day. onCreateView resolves the date and user,
 * taking today and the logged-in user unless the arguments give others, and LoadData fills in the
 * day's beat schedules, the order count and value, collections and the activity count from local
 * tables. The day counts as complete from the attendance check_out when an attendance row exists,
 * and otherwise from each schedule's eod flag. scheduleList and eodMarked stay in fields because
 * the share and Mark EOD buttons reuse them; markEOD writes the flags and the check-out in the
 * background, then runs LoadData again.
 */
package com.renroza.salesdiary.orders;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.hrattendance.HrAttendanceService;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.vansale.VanSaleEOD;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Node;

/**
 * End-of-day summary of one salesman for one day (arguments "date" as yyyy-MM-dd and "user_id";
 * without them, today and the current user): the day's beats, orders, collections and
 * activities, a share of the beat summary and, for the current user while the day is open, Mark
 * EOD. The static helpers are shared with the van sale EOD.
 */
public class EODSummary extends BaseFragment {
    View mView;
    String date;
    int user_id;
    /**
     * Set by LoadData. The share text reads it, and it decides whether Mark EOD is offered.
     */
    boolean eodMarked = false;
    /**
     * The day's beat schedules. LoadData adds beat_name, not_visited, tls, als and abv to each
     * row, and markEOD goes through the same list.
     */
    List<OEDataRow> scheduleList = new ArrayList<>();
    /**
     * Appended after each schedule's counts in the shared text; it starts empty.
     */
    StringBuilder monthData = new StringBuilder();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_eod_summary, container, false);
        Bundle bundle = getArguments();
        // Defaults are set before the arguments are read, so an argument that is absent falls back
        // to the local day and the logged-in user.
        date = OEDate.getLocalDay();
        user_id = OEUser.current(getActivity()).getUserId();
        if (bundle != null) {
            if (bundle.containsKey("date"))
                date = bundle.getString("date");
            if (bundle.containsKey("user_id"))
                user_id = bundle.getInt("user_id");
        }
        LoadData();
        return mView;
    }

    private void LoadData() {
        try {
            Context context = getActivity();
            // A user missing locally leaves the salesman label empty instead of failing.
            OEDataRow user = new ResUsersDB(context).select(user_id);
            ((TextView) mView.findViewById(R.id.eod_date)).setText(date);
            ((TextView) mView.findViewById(R.id.eod_salesman)).setText(user != null ? user.getString("user_name") : "");

            // schedule_date is compared by its yyyy-MM-dd part, so any time component is ignored
            // and date must be in that form.
            scheduleList = new BeatScheduleDB(context).select(" salesman_id = ? and strftime('%Y-%m-%d',schedule_date) = ? ",
                    new String[]{user_id + "", date});
            for (OEDataRow schedule : scheduleList) {
                schedule.put("beat_name", schedule.getM2ORecord("beat_plan_id").browse().getString("name"));
                // Counts absent from a row are taken as 0. not_visited is clamped at 0, so 12
                // visited of 10 shows 0 rather than -2.
                int visited = schedule.hasField("visited_count") ? schedule.getInt("visited_count") : 0;
                int total = schedule.hasField("retailer_count") ? schedule.getInt("retailer_count") : 0;
                schedule.put("not_visited", Math.max(total - visited, 0));
                // lines sold, lines per order and bill value per order, as the closing summary counts them
                Cursor lines = new OrdersDB(context).RawQuery("select sum(n), sum(n) / count(*), cast(sum(amount_untaxed) / count(*) as int) from (select so.id, so.amount_untaxed as amount_untaxed, count(sol.id) as n from sale_order so left join sale_order_line sol ON sol.order_id = so.id where so.state != 'cancel' and so.schedule_id = ?"
                        + (ModulesConfig.IsInstalled("feature_retailer_simple_ui", context) ? " and sol.type = 'normal'" : "") + " group by so.id)", new String[]{"" + schedule.getInt("id")});
                // Example: two orders with 3 and 5 lines worth 100 and 250 give tls 8, als 8/2 = 4
                // and abv 350/2 = 175. als uses integer division, so 3 and 4 lines give 3. With
                // the simple-UI feature the sol.type filter sits in the where clause, so orders
                // without a normal line drop out of all three figures.
                if (lines.moveToFirst()) {
                    schedule.put("tls", lines.getInt(0));
                    schedule.put("als", lines.getInt(1));
                    schedule.put("abv", lines.getInt(2));
                }
                lines.close();
            }
            RecyclerView rvSchedules = mView.findViewById(R.id.eod_schedule_list);
            rvSchedules.setLayoutManager(new LinearLayoutManager(context));
            rvSchedules.setAdapter(new EODBeatAdapter(false, scheduleList, context, null));

            // count and value of the day's orders, cancelled ones left out
            Cursor cursor = new OrdersDB(context).RawQuery("select count(id), coalesce(sum(amount_total), 0) from sale_order where state != 'cancel' and user_id = ? and strftime('%Y-%m-%d',date_order) = ?",
                    new String[]{user_id + "", date});
            if (cursor.moveToFirst()) {
                ((TextView) mView.findViewById(R.id.eod_order_count)).setText("" + cursor.getInt(0));
                ((TextView) mView.findViewById(R.id.eod_order_value)).setText(MainActivity.currency_symbol + MathHelper.round(cursor.getDouble(1), 2));
            }
            cursor.close();
            // Collections are summed by payment_date, so a payment made on this day counts
            // whatever the date of its order.
            cursor = new OrdersDB(context).RawQuery("select coalesce(sum(amount), 0) from sale_order_payments where user_id = ? and strftime('%Y-%m-%d',payment_date) = ?",
                    new String[]{user_id + "", date});
            if (cursor.moveToFirst())
                ((TextView) mView.findViewById(R.id.eod_collection)).setText(MainActivity.currency_symbol + MathHelper.round(cursor.getDouble(0), 2));
            cursor.close();
            // Every activity of the day counts here, whatever its type.
            List<OEDataRow> activities = new BeatOrdersDB(context).select(" salesman_id = ? and strftime('%Y-%m-%d',device_time) = ? ",
                    new String[]{user_id + "", date});
            ((TextView) mView.findViewById(R.id.eod_activity_count)).setText("" + activities.size());

            OEDataRow attendance = getAttendance(context);
            if (attendance != null) {
                String checkOut = attendance.getString("check_out");
                // A check_out that is empty, or is the text null or false, means the user is still
                // checked in; any other value marks the day complete.
                eodMarked = !(checkOut.equals("") || checkOut.equalsIgnoreCase("null") || checkOut.equalsIgnoreCase("false"));
            } else {
                // Without attendance, the day is complete only when there is at least one schedule
                // and each has eod true; a day with no schedules stays incomplete.
                eodMarked = scheduleList.size() > 0;
                for (OEDataRow schedule : scheduleList) {
                    if (!schedule.hasField("eod") || !schedule.getBoolean("eod"))
                        eodMarked = false;
                }
            }
            ((TextView) mView.findViewById(R.id.eod_status)).setText(eodMarked ? "Completed" : "In Complete");

            // The listener reads scheduleList and eodMarked when clicked, so after markEOD reloads
            // it shares the updated state.
            mView.findViewById(R.id.eod_share).setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    sendRetailerSummary(getActivity(), scheduleList, true, "EOD SUMMARY", monthData, eodMarked, date, user_id);
                }
            });
            Button btnMark = mView.findViewById(R.id.eod_mark);
            // Mark EOD is offered only on the logged-in user's own day while it is open; viewing
            // another salesman hides it.
            if (!eodMarked && user_id == OEUser.current(context).getUserId()) {
                btnMark.setVisibility(View.VISIBLE);
                btnMark.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        markEOD();
                    }
                });
            } else {
                btnMark.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // A failure stops filling the screen part-way and is only printed.
            e.printStackTrace();
        }
    }

    /**
     * The attendance row of the user's employee checked in on this day, or null.
     */
    private OEDataRow getAttendance(Context context) throws Exception {
        // The first employee linked to the user is used. A user with no employee has no
        // attendance, so LoadData falls back to the schedules' eod flags.
        List<OEDataRow> employees = new HrEmployeeDB(context).select("user_id = ?", new String[]{"" + user_id});
        if (employees.size() == 0)
            return null;
        // check_in is matched by its date part; when there are several that day, the first row
        // returned is taken.
        List<OEDataRow> attendances = new HrAttendanceDB(context).select(" employee_id = ? AND strftime('%Y-%m-%d',check_in) = ? ",
                new String[]{"" + employees.get(0).getInt("id"), date});
        return attendances.size() > 0 ? attendances.get(0) : null;
    }

    /**
     * Flags the day's schedules eod with a "Mark EOD" activity each, checks the attendance out and
     * uploads it, then reloads.
     */
    private void markEOD() {
        PerformAsyncTask(getActivity(), "Marking EOD . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                Context context = getActivity();
                // A Mark EOD activity is created per schedule only when a Mark EOD activity type
                // exists locally.
                boolean hasEodType = new BeatActivityTypeDB(context).selectRaw("action_type ='Mark EOD'").size() > 0;
                for (OEDataRow schedule : scheduleList) {
                    OEValues values = new OEValues();
                    values.put("eod", true);
                    // The eod flag is stored with sync status UN_SYNCED, while the attendance
                    // check-out below is uploaded straight away.
                    new BeatScheduleDB(context).update(values, schedule.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                    if (hasEodType)
                        new BeatOrdersDB(context).CreateBeatActivity("Mark EOD", 0, schedule.getM2ORecord("beat_plan_id").getID(), schedule.getInt("id"), "Mark EOD");
                }
                OEDataRow attendance = getAttendance(context);
                if (attendance != null) {
                    OEValues values = new OEValues();
                    // check_out is set to the UTC time on the local attendance row before
                    // UploadAttendance sends it.
                    values.put("check_out", OEDate.getUTCDate());
                    new HrAttendanceDB(context).update(values, attendance.getInt("id"));
                    HrAttendanceService.UploadAttendance(context);
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() {
                // Runs after the background task. LoadData then finds the check_out or the eod
                // flags, shows Completed and hides Mark EOD.
                Toast.makeText(getActivity(), "EOD Marked", Toast.LENGTH_SHORT).show();
                LoadData();
                return null;
            }
        });
    }

    /**
     * Shares a plain-text summary of each beat schedule of the day, its orders and no-order
     * activities, and with showOrder the user's unscheduled orders of the day. Failures are
     * printed and nothing is shared.
     */
    public static void sendRetailerSummary(FragmentActivity context, List<OEDataRow> scheduleList, boolean showOrder, String strModule,
                                           StringBuilder monthData, boolean eodMarked, String date, Integer userId) {
        try {
            StringBuilder message = new StringBuilder();
            message.append("\n-----------------------------------------------------------\n");
            message.append("                    " + strModule);
            message.append("\n-----------------------------------------------------------");
            // One block per schedule. The salesman line comes from each schedule, and userId is
            // used only for the unscheduled orders.
            for (OEDataRow schedule : scheduleList) {
                message.append("\nSalesman : " + schedule.getM2ORecord("salesman_id").browse().getString("user_name") + "\n");
                // The same status, passed in by the caller, is printed for every schedule.
                message.append(eodMarked ? "Status : Completed" : "Status : In Complete");
                message.append("\nDate : " + date);
                message.append("\nRoute : " + schedule.getM2ORecord("beat_plan_id").browse().getString("name"));
                message.append("\nTotal Count : " + (schedule.hasField("retailer_count") ? schedule.getString("retailer_count") : "0"));
                message.append("\nVisited Count : " + (schedule.hasField("visited_count") ? schedule.getString("visited_count") : "0"));
                message.append("\nProductive Calls : " + (schedule.hasField("productive_calls") ? schedule.getString("productive_calls") : "0"));
                message.append("\nTarget : " + (schedule.hasField("schedule_target") ? schedule.getString("schedule_target") : "0"));
                if (monthData != null)
                    message.append(monthData);
                message.append("\n-----------------------------------------------------------\n");
                // All of the schedule's orders are listed, cancelled ones included, unlike the
                // order count on the screen.
                List<OEDataRow> orderList = new OrdersDB(context).select("schedule_id = ?", new String[]{"" + schedule.getInt("id")});
                if (orderList.size() > 0) {
                    message.append("                   " + LabelConfigModel.SecondaryNewOrder.toUpperCase() + " DETAILS");
                    message.append("\n-------------------------------------------------------------\n");
                    message.append(getOrderText(context, orderList));
                } else {
                    message.append("     NO " + LabelConfigModel.SecondaryNewOrder.toUpperCase() + " FOR SCHEDULE\n");
                }
                // Only activities whose type is among BeatOrdersDB.getNoOrderIds are listed; the
                // ids are built into the SQL text rather than bound.
                List<OEDataRow> activityList = new BeatOrdersDB(context).selectRaw("beat_schedule_id = " + schedule.getInt("id") + " AND salesman_id = "
                        + schedule.getM2ORecord("salesman_id").getID() + " and type_id in ( " + BeatOrdersDB.getNoOrderIds(context) + " )");
                if (activityList.size() > 0)
                    message.append(VanSaleEOD.getActivityData(context, activityList));
            }
            if (showOrder) {
                // Unscheduled orders are the user's orders on date that have no schedule_id.
                List<OEDataRow> orderList = new OrdersDB(context).select("schedule_id is null and user_id = ? and strftime('%Y-%m-%d',date_order) = ?",
                        new String[]{"" + userId, date});
                if (orderList.size() > 0) {
                    message.append("         " + LabelConfigModel.SecondaryUnscheduledOrder.toUpperCase());
                    message.append("\n-----------------------------------------------------------\n");
                    message.append(getOrderText(context, orderList));
                }
            }
            message.append("\n                     Powered by SalesDiary" + "\n\n");

            // The text goes to the system share chooser, where the user picks the receiving app.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message.toString());
            context.startActivity(Intent.createChooser(shareIntent, "Share using"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one block per order (retailer, date, number and total), each closed by a rule line.
     */
    private static StringBuilder getOrderText(Context context, List<OEDataRow> orders) {
        StringBuilder data = new StringBuilder();
        for (OEDataRow order : orders) {
            data.append("Retailer : " + order.getM2ORecord("partner_id").getValue() + "\n");
            data.append("Date     : " + order.getLocalDateTime("date_order") + "\n");
            data.append(LabelConfigModel.SecondaryNewOrder + " No : " + order.getString("name") + "\n");
            data.append("Total    : " + order.getString("amount_total") + "\n");
            data.append("-------------------------------------------------------------\n");
        }
        return data;
    }

    /**
     * Territories that have products of this supplier (distinct territory_product.territory_id).
     */
    public static List<Integer> getSupplierTerritory(Context context, int supplier_id) {
        List<Integer> territories = new ArrayList<>();
        try {
            // territory_id > 0 leaves out rows without a territory, and distinct keeps each
            // territory once. A failure returns whatever was collected so far, possibly nothing.
            Cursor cursor = new TerritoryProductDB(context).RawQuery("select distinct territory_id from territory_product where distributor_id = ? and territory_id > 0",
                    new String[]{"" + supplier_id});
            if (cursor.moveToFirst()) {
                do {
                    territories.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return territories;
    }

    /**
     * Downloads the territory products of the supplier and of the customer (the van sale user's
     * partner), then the products they name.
     */
    public static void downloadSupplierTerritoryProducts(Context context, int customer_id, int supplier_id) throws Exception {
        List<Object> distributors = new ArrayList<>();
        distributors.add(supplier_id);
        // The supplier is always in the list. The customer is added only when it is set and
        // differs, so customer 0, or a customer equal to the supplier, downloads just the
        // supplier.
        if (customer_id > 0 && customer_id != supplier_id)
            distributors.add(customer_id);
        TerritoryProductDB.DownloadDistributorTerritoryProducts(context, distributors);
        ProductsDB.DownloadProductsInBatch(context);
    }

    /**
     * Route length of the user's activities between the two server times (inclusive), as
     * {"distance_travelled": metres}: straight lines through the activities without a map key,
     * otherwise the map service with waypoints. Throws when there is no activity.
     */
    public static JSONObject getDistanceWithWayPoints(Context context, int userid, String serverStartTime, String serverEndTime) throws Exception {
        // Share activities are left out, and ordering by device_time makes the first and last rows
        // the route's ends. Times are compared as yyyy-MM-dd HH:mm:ss text, so the arguments must
        // use that form.
        List<OEDataRow> beatList = new BeatOrdersDB(context).select("salesman_id = ? and strftime('%Y-%m-%d %H:%M:%S',device_time) >= ? and strftime('%Y-%m-%d %H:%M:%S',device_time) <= ?"
                        + " and type_id not in ( select id from beat_activity_type where action_type in ('Share'))",
                new String[]{"" + userid, serverStartTime, serverEndTime}, null, null, "device_time asc");
        // get(0) throws when no activity matched. With a single activity the start and end are the
        // same point and there are no waypoints.
        LatLng sLatLng = new LatLng(beatList.get(0).getDouble("latitude"), beatList.get(0).getDouble("longitude"));
        OEDataRow end = beatList.get(beatList.size() - 1);
        LatLng eLatLng = new LatLng(end.getDouble("latitude"), end.getDouble("longitude"));
        JSONArray waypoints = new JSONArray();
        // Waypoints are the activities between the first and the last; with two activities there
        // are none.
        for (int i = 1; i < beatList.size() - 1; i++) {
            JSONObject wayPointObj = new JSONObject();
            wayPointObj.put("lat", beatList.get(i).getDouble("latitude"));
            wayPointObj.put("long", beatList.get(i).getDouble("longitude"));
            waypoints.put(wayPointObj);
        }
        double distance = 0;
        // With no map key, straight segments are summed from start through each waypoint to end;
        // points A, B and C give d(A,B) + d(B,C).
        if (MainActivity.MAP_KEY.equalsIgnoreCase("")) {
            for (int i = 0; i < waypoints.length(); i++) {
                LatLng next = new LatLng(waypoints.getJSONObject(i).getDouble("lat"), waypoints.getJSONObject(i).getDouble("long"));
                distance += LocationTracker.distance_between(sLatLng, next);
                sLatLng = next;
            }
            distance += LocationTracker.distance_between(sLatLng, eLatLng);
        } else {
            // The map service's reply is parsed as a number; a non-numeric reply throws
            // NumberFormatException to the caller.
            distance = Double.parseDouble(LocationTracker.fetchDistanceUsingGoogleMap(sLatLng, eLatLng, waypoints));
        }
        JSONObject config_json = new JSONObject();
        config_json.put("distance_travelled", distance);
        return config_json;
    }

    /**
     * Share-template text for the day's secondary orders: per order, each child element of root
     * whose text is "true" names a column of the order printed as "name : value".
     */
    public static StringBuilder getShareXMLSecondaryOrderData(Context context, List<OEDataRow> orders, Node root) {
        return getShareRows(LabelConfigModel.SecondaryNewOrder.toUpperCase() + " DETAILS", orders, root);
    }

    /**
     * As getShareXMLSecondaryOrderData, for the day's primary orders.
     */
    public static StringBuilder getCustomPrimaryOrderData(Context context, List<OEDataRow> orders, Node root) {
        return getShareRows("PRIMARY ORDER DETAILS", orders, root);
    }

    /**
     * As getShareXMLSecondaryOrderData, for the day's activities.
     */
    public static StringBuilder getShareActivityData(Context context, List<OEDataRow> activities, Node root) {
        return getShareRows("ACTIVITIES", activities, root);
    }

    private static StringBuilder getShareRows(String heading, List<OEDataRow> rows, Node root) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n" + heading + "\n-------------------------------------------------------------\n");
        try {
            for (OEDataRow row : rows) {
                // Each element child of root whose trimmed text is true and whose name is a field
                // of the row is printed, in root's order, with underscores turned into spaces. For
                // example, <amount_total>true</amount_total> prints "amount total : 250.0".
                for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                    Node flag = root.getChildNodes().item(i);
                    String name = flag.getNodeName();
                    if (flag.getNodeType() == Node.ELEMENT_NODE && flag.getTextContent().trim().equalsIgnoreCase("true") && row.hasField(name)) {
                        Object value = row.get(name);
                        // Many-to-one fields print their display value; other fields print as
                        // strings.
                        String text = value instanceof in.renroza.base.orm.OEM2ORecord ? row.getM2ORecord(name).getValue() : row.getString(name);
                        sb.append(name.replace("_", " ") + " : " + text + "\n");
                    }
                }
                sb.append("-------------------------------------------------------------\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new OrdersDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "EOD Summary";
    }
}
