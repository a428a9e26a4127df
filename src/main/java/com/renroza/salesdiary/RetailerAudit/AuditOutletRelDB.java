/*
 * Describes the audit_outlet link table, where each row pairs one audit master with one retailer
 * through two many-to-one columns. The local table name audit_outlet matches the remote model name
 * audit.outlet.
 */
package com.renroza.salesdiary.RetailerAudit;

import android.content.Context;

import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class AuditOutletRelDB extends OEDatabase {
    public AuditOutletRelDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getTableName() {
        return "audit_outlet";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<>();
        cols.add(new OEColumn("audit_id", "Audit Id", BaseFields.manyToOne(new AuditMasterDB(mContext))));
        // outlet_id references RetailerDB, which is built fresh from mContext every time the
        // columns are requested.
        cols.add(new OEColumn("outlet_id", "Outlet Id", BaseFields.manyToOne(new RetailerDB(mContext))));
        return cols;
    }

    @Override
    public String getModelName() {
        return "audit.outlet";
    }
}
