/*
 * Declares the local service_types table for the server model service.types and provides a pull of
 * its rows from the server. Each type has a name and a set of boolean columns, such as
 * new_customer, verify_otp, upload_bill and image_mandatory, each declared with bool(true).
 * ServiceRequestsDB links a request to a type through its type_id column, and createServiceRecord
 * writes that link only for ids above zero.
 */
package com.renroza.salesdiary.servicemanagement;

import android.content.Context;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

public class ServiceTypesDB extends OEDatabase {
    public ServiceTypesDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {

        mColumns = new ArrayList<>();

        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("new_customer", "New Customer", BaseFields.bool(true)));
        mColumns.add(new OEColumn("rca", "RCA", BaseFields.bool(true)));
        mColumns.add(new OEColumn("prevention", "Prevention", BaseFields.bool(true)));
        mColumns.add(new OEColumn("correction", "Correction", BaseFields.bool(true)));
        mColumns.add(new OEColumn("verify_otp", "Verify OTP", BaseFields.bool(true)));
        mColumns.add(new OEColumn("upload_bill", "Upload Bill", BaseFields.bool(true)));
        mColumns.add(new OEColumn("upload_bill_mandatory", "Upload Bill Mandatory", BaseFields.bool(true)));
        mColumns.add(new OEColumn("image_mandatory", "image_mandatory", BaseFields.bool(true)));
        return mColumns;
    }


    @Override
    public String getTableName() {
        return "service_types";
    }
    @Override
    public String getModelName() {
        return "service.types";
    }

    /**
     * Pulls with a null domain and false as the second argument. The callback returns true without
     * reading the result, and any exception from the pull reaches the caller.
     */
    public static void DownloadServiceTypes(Context mContext) throws Exception {

        new ServiceTypesDB(mContext).getOEInstance().PullFromServer(null, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult mOdooResult) throws Exception {



                return true;
            }
        });
    }



}
