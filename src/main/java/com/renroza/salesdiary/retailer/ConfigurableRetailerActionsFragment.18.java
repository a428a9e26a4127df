package com.renroza.salesdiary.retailer;

import android.database.Cursor;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.distributor.PrimaryOrderAdapter;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ConfigurableRetailerActionsFragment extends BaseFragment{

    private RecyclerView rvPrimaryOrder;
    private LinearLayoutManager mOrderLayoutManager;

    int territory_id;
    String starting_date;
    int retailer_id;
    String retailer_mid;
    int beatplanid;
    int beatscheduleid;
    int activeVisitID;
    private PrimaryOrderAdapter mPrimaryOrderAdapter;

    private void LoadPrimaryOrder(){
        List<OEDataRow> result = new ArrayList<>();
        List<OEDataRow> primary_bo = new ArrayList<>();
        try {

            // A retailer_id of 0 means no retailer is chosen, so the else branch loads orders by
            // partner and team instead of beat activities.
            if (retailer_id != 0){
                String orderQuery = "select so.id as order_id, bo.id as activity_id, bo.device_time, so.amount_total, " +
                        "bo.type_id as type_id, bat.action_type, bat.name, so.mid as mid, so.sync_status as sync_status, so.error_status as error, " +
                        "bo.sync_status as activity_sync_status, bo.error_status as activity_error,so.d_status, p_status from beat_orders bo left join primary_order as so on " +
                        "bo.id = so.activity_id and so.state != 'cancel' left join beat_activity_type bat on bo.type_id = bat.id where bo.type_id in ( select id from  beat_activity_type " +
                        " where action_type in ('Primary No Order', 'Primary Order')) and bo.retailer_id = " + retailer_id + " and bo.device_time >= '"+starting_date+"' " +
                        " order by bo.device_time desc";
                Cursor c = new OrdersDB(mContext).RawQuery (orderQuery);
                List<OEColumn> columns = new ArrayList<>();
                // Each column name matches an alias in orderQuery, so a renamed alias must be
                // renamed here too.
                columns.add(new OEColumn("order_id", "Order id", BaseFields.integer()));
                columns.add(new OEColumn("device_time", "Date", BaseFields.datetime()));
                columns.add(new OEColumn("amount_total", "Total Order Amount", BaseFields.numeric()));
                columns.add(new OEColumn("type_id", "Activity type id", BaseFields.integer()));
                columns.add(new OEColumn("action_type", "activity action type", BaseFields.varchar(25)));
                columns.add(new OEColumn("name", "activity name", BaseFields.varchar(50)));
                columns.add(new OEColumn("mid", "order mid", BaseFields.varchar(50)));
                columns.add(new OEColumn("sync_status", "Sync Status", BaseFields.integer()));
                columns.add(new OEColumn("error", "Error", BaseFields.text()));
                columns.add(new OEColumn("activity_error", "Activity Error", BaseFields.text()));
                columns.add(new OEColumn("activity_sync_status", "Activity Sync Status", BaseFields.integer()));
                columns.add(new OEColumn("activity_id", "Activity id", BaseFields.integer()));
                columns.add(new OEColumn("d_status", "Delivery Status", BaseFields.integer()));
                columns.add(new OEColumn("p_status", "Payment Status", BaseFields.integer()));

                int count = c.getCount();
                if (c.moveToFirst()) {
                    do {
                        // Index 5 is bat.action_type. Rows whose left join found no activity type
                        // have a null there and are skipped, which repeats the subquery filter on
                        // the Java side.
                        boolean action_check = ((c.getString(5) != null) &&
                                (c.getString(5).equals ("Primary Order") || c.getString(5).equals ("Primary No Order")));
                        if(action_check){
                            OEDataRow responseRow = new OEDataRow();
                            for (OEColumn col : columns) {
                                responseRow.put(col.getName(), new PrimaryOrdersDB(mContext).createRowData(col, c));
                            }
                            primary_bo.add(responseRow);

                        }

                    } while (c.moveToNext());
                }
                c.close();
            }else{
                OEDataRow partners = new ResPartnerDB(getActivity()).select(OEUser.current(getActivity()).getPartnerId());
                SalesTeamDB teamDB = new SalesTeamDB(mContext);
                List<OEDataRow> teamMembers = teamDB.getMyTeamMembers();
                StringBuilder team_members = new StringBuilder();
                // Builds a comma list of team member ids, e.g. ids 4 and 5 give "4, 5".
                for(OEDataRow id: teamMembers) {
                    //we add the first id without comma
                    if(team_members.length() == 0){
                        team_members.append(id.getInt("id"));
                    } else {
                        team_members.append(", ");
                        team_members.append(id.getInt("id"));
                    }
                }
                String domain = "partner_id = " + OEUser.current(mContext).getPartnerId() + " OR user_id in (" +team_members+")" + " ORDER BY date_order DESC";
                if (partners.hasField("parent_id")) {
                    // The parent clause is prepended so ORDER BY stays last, e.g. "partner_id = 3
                    // OR partner_id = 7 OR user_id in (4, 5) ORDER BY date_order DESC".
                    domain = " partner_id = " + partners.getInt("parent_id") + " OR " + domain;
                }

                // The double cast through Object compiles without an element type check, so the
                // list contents are not verified here.
                primary_bo = (List<OEDataRow>) (Object) db(getActivity()).selectRaw(domain);
            }
            // Two empty rows lead the list, so the order rows start at position 2 of what the
            // adapter receives.
            result.add(new OEDataRow());
            result.add(new OEDataRow());
            for (OEDataRow pri_bo: primary_bo){
                result.add(pri_bo);
            }
            mPrimaryOrderAdapter = new PrimaryOrderAdapter(mContext, result, retailer_id, retailer_mid, 0, beatplanid, beatscheduleid, territory_id, "retailer", true, activeVisitID);
            rvPrimaryOrder.setAdapter(mPrimaryOrderAdapter);
            rvPrimaryOrder.setHasFixedSize(true);
            rvPrimaryOrder.setNestedScrollingEnabled(false);
            mPrimaryOrderAdapter.notifyDataSetChanged();
            // Orders scroll sideways, one card after another.
            mOrderLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvPrimaryOrder.setLayoutManager(mOrderLayoutManager);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //count the hours between two given string dates
    private long timeBetween(String start_date, String end_date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date mStartDate;
        Date mEndDate;
        try {
            mStartDate = format.parse(start_date);
            mEndDate = format.parse(end_date);
            // The end time is subtracted from the start time, so the result is positive only when
            // start_date is the later one.
            long duration  = mStartDate.getTime() - mEndDate.getTime();
            // toHours truncates toward zero, e.g. 90 minutes gives 1.
            return TimeUnit.MILLISECONDS.toHours(duration);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

}
