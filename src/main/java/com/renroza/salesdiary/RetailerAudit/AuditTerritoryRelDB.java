/*
 * Describes the audit_territory_rel link table, where each row pairs one audit master with one
 * territory from ResTerritoryDB through two many-to-one columns. The related DB objects are built
 * from the inherited mContext.
 */
package com.renroza.salesdiary.RetailerAudit;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResTerritoryDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class AuditTerritoryRelDB extends OEDatabase {
    public AuditTerritoryRelDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getTableName() {
        return "audit_territory_rel";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<>();
        cols.add(new OEColumn("audit_id", "Audit Id", BaseFields.manyToOne(new AuditMasterDB(mContext))));
        cols.add(new OEColumn("territory_id", "Territory Id", BaseFields.manyToOne(new ResTerritoryDB(mContext))));
        return cols;
    }

    @Override
    public String getModelName() {
        // The remote model name audit.territory differs from the local table name
        // audit_territory_rel, so neither string can be derived from the other.
        return "audit.territory";
    }
}
