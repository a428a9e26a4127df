/*
 * Defines the local table for the server's customer type model, with a name and an active flag,
 * and marks it as master data. PerformSyncData pulls the records from the server. CustomerPreview
 * reads a type's name by id to label a customer.
 */
package com.renroza.salesdiary.customer;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class CustomerTypeDB extends OEDatabase {
    Context mContext;

    public CustomerTypeDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public String getModelName() {
        return "customer.types";
    }

    @Override
    public String getTableName() {
        return "customer_type";
    }


    @Override
    public List<OEColumn> getModelColumns() {
        // A new column list is built on each call and stored in the inherited mColumns field
        // before it is returned.
        mColumns = new ArrayList<OEColumn>();

        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50), 12));

		mColumns.add(new OEColumn("active", "Active", BaseFields.bool()));


        return mColumns;
    }

    @Override
    public boolean IsMaster() {
        return true;
    }


    /**
     * Does nothing when no server client is available. Pull errors are printed rather than thrown,
     * so only the constructor can make this method throw.
     */
    public static void PerformSyncData(Context mContext) throws Exception {
        CustomerTypeDB mModel = new CustomerTypeDB(mContext);
        OEHelper client = mModel.getOEInstance();
        if (client != null) {
            try {
                client.PullFromServer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
