/*
 * Maps the local delivery_plan table to the server model "delivery.plan", declares its columns,
 * and syncs plans together with the orders linked to them. performSyncData first pushes local
 * changes and pulls the current user's plans dated within the last 30 days. It then pulls the
 * orders whose dp_id is one of the synced plan ids, so the plan pull must finish before those ids
 * are read. Each batch of returned orders triggers pulls of its order items and payments, and of
 * serials and production orders when those features are installed. downloadUndeliveredOrders
 * repeats that child pull for open orders of locally stored retailers, and only runs after a
 * successful order upload.
 */
package com.renroza.salesdiary.deliveryplan;

import android.content.Context;

import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.orders.OrdersService;
import com.renroza.salesdiary.orders.SaleItemsSerialDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.productionorder.ProductionOrdersDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.callbacks.BaseSyncCompleteCallBack;
import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeliveryplanDB extends OEDatabase {

    /**
     * Kept so getModelColumns can build the related ResUsersDB, DistributorDB and OrdersDB
     * instances.
     */
    Context mContext;
    public DeliveryplanDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public String DefaultGroupKey() {
        return "date";
    }

    @Override
    public String getTableName() {
        return "delivery_plan";
    }

    @Override
    public String getModelName() {
        return "delivery.plan";
    }


    /**
     * Pulls sale orders of type "S" that are not delivered and not cancelled, limited to retailers
     * already stored locally. Nothing is pulled unless OrdersService.UploadOrders returns true, so
     * pending local orders go up before server orders come down.
     */
    public static void downloadUndeliveredOrders(final Context context) throws Exception{
        if(OrdersService.UploadOrders(context)) {
            ODomain domain = new ODomain();
            domain.add("d_status", "!=", "delivered");
            domain.add("type", "=", "S");
            domain.add("state","!=","cancel");
            List<OEDataRow> retailer = new RetailerDB(context).select();
            domain.add("retailer_id", "in", getSyncedIds(retailer));

            // With no local retailers there is nothing to match, so the method returns before any
            // server request.
            if(retailer == null || retailer.size() == 0) {
                return;
            }

            // The callback receives the pulled orders and fetches their dependent records, so
            // child rows always belong to orders from this same result.
            new OrdersDB(context).getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) {
                    try {
                        List<Object> ids = new ArrayList<>();
                        if (result.getSyncRecordsJSONArray().length() > 0) {
                            JSONArray jsonArray = result.getSyncRecordsJSONArray();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each synced record is a JSON object, and its integer "id"
                                // becomes the order_id filter for the child pulls below.
                                ids.add(((JSONObject) jsonArray.get(i)).getInt("id"));
                            }

                            ODomain domain = new ODomain();
                            domain.add("order_id", "in", ids);
                            new OrderItemDB(context).getOEInstance().PullFromServer(domain);
                            new SaleOrderPaymentDB(context).getOEInstance().PullFromServer(domain);

                            // Serial rows are pulled when either of the two serial-number features
                            // is installed.
                            if (ModulesConfig.IsInstalled("feature_add_serial_number", context)
                                    || ModulesConfig.IsInstalled("feature_primary_add_serial_number", context)) {
                                new SaleItemsSerialDB(context).getOEInstance().PullFromServer(domain);
                            }

                            if(ModulesConfig.IsInstalled("feature_purchase_order", context)){
                                ProductionOrdersDB.performSyncData(context, ids);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while reading the result or pulling children makes the
                        // callback return false instead of propagating the exception.
                        return false;
                    }

                    return true;
                }
            });
        }
    }


    /**
     * Returns a status string: "Delivery Plan Sync Complete" on success, the exception's message
     * if any step throws, and an empty string when no OEHelper is available. The constructor and
     * OEUser lookup run outside the try, so their exceptions still reach the caller.
     */
    public static String performSyncData(final Context context)throws Exception{
        final DeliveryplanDB deliveryplan = new DeliveryplanDB(context);
        OEHelper helper = deliveryplan.getOEInstance();
        String msg = "";
        OEUser user = OEUser.current(context);

        if(helper != null) {
            try {
                int uid = user.getUserId();
                // Local edits are pushed before pulling, so the pull does not run ahead of unsent
                // changes.
                helper.PushToServer(deliveryplan.SelectForUpload());
                ODomain domain = new ODomain();
                // For example, a 30-day window means only plans dated from 30 days before today
                // onward are pulled for this executive.
                domain.add("date", ">=", OEDate.getDayBefore(30));
                domain.add("executive_id","=",uid);
                helper.PullFromServer(domain, new BaseSyncCompleteCallBack() {
                    @Override
                    public boolean onSyncCompleteCallBack(int totalSyncRecords) throws Exception {
                        // After the pull completes, RemoveOldData(30) is called, using the same
                        // 30-day span as the pull filter.
                        deliveryplan.RemoveOldData(30);
                        return false;
                    }
                });

                OrdersDB orders  = new OrdersDB(context);
                ODomain dom = new ODomain();
                OEHelper query = orders.getOEInstance();
                // Uses the ids of plans synced just above, which is why this step must follow the
                // plan pull; dp_id is also the inverse field of the order_ids column.
                dom.add("dp_id","in", deliveryplan.getSyncedIds());
                query.PullFromServer(dom, false, new BaseSyncHandleCallBack(){

                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) {
                        try{
                            List<Object> ids = new ArrayList<>();
                            if(result.getSyncRecordsJSONArray().length() > 0){
                                JSONArray jsonArray = result.getSyncRecordsJSONArray();
                                for(int i = 0;i < jsonArray.length();i++){
                                    ids.add(((JSONObject)jsonArray.get(i)).getInt("id"));
                                }

                                ODomain domain = new ODomain();
                                domain.add("order_id", "in", ids);
                                new OrderItemDB(context).getOEInstance().PullFromServer(domain);
                                new SaleOrderPaymentDB(context).getOEInstance().PullFromServer(domain);

                                if(ModulesConfig.IsInstalled("feature_add_serial_number", context)
                                        || ModulesConfig.IsInstalled("feature_primary_add_serial_number", context)){
                                    new SaleItemsSerialDB(context).getOEInstance().PullFromServer(domain);
                                }

                                if(ModulesConfig.IsInstalled("feature_purchase_order", context)){
                                    ProductionOrdersDB.performSyncData(context, ids);
                                }
                            }
                        }catch(Exception ex){
                            return false;
                        }
                        return true;
                    }
                });

                // Undelivered orders outside any plan are added only when the unscheduled delivery
                // plan feature is installed.
                if (ModulesConfig.IsInstalled("feature_unscheduled_delivery_plan", context)) {
                    downloadUndeliveredOrders(context);
                }

                msg = "Delivery Plan Sync Complete";
            } catch (Exception e) {
                msg = e.getMessage();
            }
        }
        return msg;
    }


    /**
     * Declares the synced columns. order_ids links plans to OrdersDB through dp_id, the same field
     * the order pull filters on. o_type stores one of the codes S, P, M or T, shown with their
     * labels.
     */
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<OEColumn>();
        List<SpinnerObject> omtype = new ArrayList<>();
        omtype.add(new SpinnerObject("S","Secondary"));
        omtype.add(new SpinnerObject("P","Primary"));
        omtype.add(new SpinnerObject("M","MTO"));
        omtype.add(new SpinnerObject("T","Tertiary"));

        cols.add(new OEColumn("date", "Delivery Date",BaseFields.datetime()));
        cols.add(new OEColumn("executive_id", "Salesman",BaseFields.manyToOne(new ResUsersDB(mContext))));
        cols.add(new OEColumn("distributor_id", "Distributor", BaseFields.manyToOne(new DistributorDB(mContext))));
        cols.add(new OEColumn("progress", "Revenue progress",BaseFields.numeric(),1));
        cols.add(new OEColumn("active","Active",BaseFields.varchar(20)));
        cols.add(new OEColumn("o_type", "Type",BaseFields.Selection(omtype)));
        cols.add(new OEColumn("vehicle","Vehical",BaseFields.varchar(50)));
        cols.add(new OEColumn("picklist","Picklist",BaseFields.varchar(50)));
        cols.add(new OEColumn("order_ids", "Order Items", BaseFields.oneToMany(new OrdersDB(mContext),"dp_id"),3));
        cols.add(new OEColumn("closing_time","Closing Delivery Plan",BaseFields.datetime()));
        return cols;

    }
}
