/*
 * Keeps a local table of outlet change requests and exchanges it with the server's
 * outlet.change.request model. The column list defines how each record links to a retailer and an
 * approving user, the old and new values as text, dates, status and a fixed set of request types.
 * Syncing runs through a static method. It first pushes pending local rows, then pulls rows for
 * already-synced retailers that changed after a cut-off time, then trims old data. The method
 * reports its outcome as a returned message instead of throwing.
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;

import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OutletChangeRequestDB extends OEDatabase {

    public OutletChangeRequestDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getTableName() {
        return "outlet_change_request";
    }

    @Override
    public String getModelName() {
        return "outlet.change.request";
    }

    @Override
    public boolean AllowAddNew() {
        return false;
    }

    /**
     * Builds a fresh column list on every call and also stores it in the inherited mColumns. The
     * two manyToOne columns construct RetailerDB and ResUsersDB from mContext, so the context must
     * already be set.
     */
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<OEColumn>();

        mColumns.add(new OEColumn("outlet_id","OutletID", BaseFields.manyToOne(new RetailerDB(mContext))));
        mColumns.add(new OEColumn("val1","OldValue", BaseFields.text()));
        mColumns.add(new OEColumn("val2","NewValue", BaseFields.text()));
        mColumns.add(new OEColumn("req_date","RequestDate", BaseFields.datetime()));
        mColumns.add(new OEColumn("app_by","ApprovedBy", BaseFields.manyToOne(new ResUsersDB(mContext)), 1024));
        mColumns.add(new OEColumn("app_date","ApprovedDate", BaseFields.datetime()));
        mColumns.add(new OEColumn("comments","Comments", BaseFields.varchar(250)));
        mColumns.add(new OEColumn("status","Status", BaseFields.varchar(50)));

        // The first argument of each SpinnerObject is the key stored in request_type, and the
        // second is the text shown to the user. Only these six keys are offered.
        List<SpinnerObject> requestTypes = new ArrayList<>();
        requestTypes.add(new SpinnerObject("credit_to_cash","Credit to Cash"));
        requestTypes.add(new SpinnerObject("cash_to_credit","Cash to Credit"));
        requestTypes.add(new SpinnerObject("credit_limit","Credit Limit"));
        requestTypes.add(new SpinnerObject("outlet_edit","Outlet Edit"));
        requestTypes.add(new SpinnerObject("location_with_address","Location With Address"));
        requestTypes.add(new SpinnerObject("location_without_address","Location With Out Address"));

        mColumns.add(new OEColumn("request_type","RequestType", BaseFields.Selection(requestTypes)));

        mColumns.add(new OEColumn("request_label","Request Label", BaseFields.varchar(250)));


        return mColumns;
    }

    public static String performSyncData(Context context) throws Exception {

        OutletChangeRequestDB db = new OutletChangeRequestDB(context);
        OEHelper oe = db.getOEInstance();
        if (oe != null) {
            try {
                // When no last-update time is stored yet, OEDate.getDateBefore(2) supplies the
                // cut-off. The write_date filter below is then still applied whenever that value
                // is non-empty.
                String lastDate = db.getLastUpdatedTime();
                if (lastDate.equalsIgnoreCase("")) {
                    lastDate = OEDate.getDateBefore(2);
                }

                // Pushes only when SelectForUpload returns a non-null payload. The callback
                // returns true without reading the result, so server ids are not remapped onto
                // local rows here.
                JSONObject data = db.SelectForUpload();
                if (data != null) {
                    oe.PushToServer(data, new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                            return true;
                        }
                    });
                }

                ODomain domain = new ODomain();
                // Limits the pull to requests whose outlet is among the ids RetailerDB reports as
                // synced.
                domain.add("outlet_id", "in", new RetailerDB(context).getSyncedIds());
                if (lastDate.length() > 0) domain.add("write_date", ">", lastDate);

                db.getOEInstance().PullFromServer(domain);

                // Runs only when both push and pull finished without an exception, because any
                // failure jumps to the catch block first.
                db.RemoveOldData(30);
            } catch (Exception e) {
                aLog.error("performSync", e);
                return "Error syncing data with server!";
            }

        }
        // Also returned when getOEInstance gives null, in which case nothing was pushed or pulled.
        return "Sale Expense Sync Complete";
    }
}
