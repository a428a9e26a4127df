/*
 * Declares the local table and server model for competitor figures recorded against a merchandise
 * visit. Each row links to a MerchandiseDB row and a CompetitorDB row and carries sos, sod, SKU
 * count and quantity, and an LOD reference.
 */
package com.renroza.salesdiary.merchandise;

import android.content.Context;

import com.renroza.salesdiary.master.CompetitorDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class CompetitorMerchandiseDB extends OEDatabase {

    public CompetitorMerchandiseDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns()  throws Exception{
        mColumns = new ArrayList<>();
        // MerchandiseDB.performUpload rewrites this column from a local negative ID to the server
        // ID once the parent visit is pushed, and syncRetailerData pulls rows by it.
        mColumns.add(new OEColumn("merchandise_id", "Sequence", BaseFields.manyToOne(new MerchandiseDB(mContext))));
        mColumns.add(new OEColumn("competitor_id", "Competitor", BaseFields.manyToOne(new CompetitorDB(mContext))));
        mColumns.add(new OEColumn("sos", "Sequence", BaseFields.numeric()));
        mColumns.add(new OEColumn("sod", "Sequence", BaseFields.numeric()));
        mColumns.add(new OEColumn("sku_count", "Sequence", BaseFields.integer()));
        mColumns.add(new OEColumn("sku_qty", "Sequence", BaseFields.integer()));
        mColumns.add(new OEColumn("lod", "Type", BaseFields.manyToOne(new LODMerchandiseDB(mContext))));
        mColumns.add(new OEColumn("active", "Sequence", BaseFields.bool()));
        return mColumns;
    }

    @Override
    public String getModelName() {
        return "competitor.merchandises";
    }

    @Override
    public String getTableName() {
        return "competitor_merchandise";
    }
}
