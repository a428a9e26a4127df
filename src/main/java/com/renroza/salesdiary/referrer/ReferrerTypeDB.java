/*
 * Describes the local referrer_type table for the referrer.types server model, holding a name and
 * an active flag. ReferrerDB's type_id points at these rows, and ReferrerCreate reads them to fill
 * its type spinner. Its sync only pulls from the server.
 */
package com.renroza.salesdiary.referrer;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class ReferrerTypeDB extends OEDatabase {

    Context mContext;

    public ReferrerTypeDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public String getTableName() {
        return "referrer_type";
    }

    @Override
    public String getModelName() {
        return "referrer.types";
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    /**
     * The column list is rebuilt on each call.
     */
    @Override
    public List<OEColumn> getModelColumns() {
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50), 12));
        mColumns.add(new OEColumn("active", "Active", BaseFields.bool()));
        return mColumns;
    }

    /**
     * Pull-only, unlike ReferrerDB.PerformSyncData, so local changes are never pushed. Without an
     * OE instance, nothing happens. Pull errors are printed, not thrown.
     */
    public static void PerformSyncData(Context context) throws Exception {
        ReferrerTypeDB referrerTypeDB = new ReferrerTypeDB(context);
        OEHelper oe = referrerTypeDB.getOEInstance();
        if (oe != null) {
            try {
                oe.PullFromServer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
