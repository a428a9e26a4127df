/*
 * Local product_mapping table mirroring the server model product.maps, with each row linking a
 * product to a retailer outlet. PerformSyncData pulls only the mappings whose outlet is among the
 * retailers already synced locally. Both columns are many-to-one links, resolved through
 * ProductsDB and RetailerDB.
 */
package com.renroza.salesdiary.products;

import android.content.Context;

import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;

import java.util.ArrayList;
import java.util.List;

public class ProductMapDB extends OEDatabase {

    public ProductMapDB(Context context) throws Exception {
        super(context);
    }

    /**
     * Errors during the pull are printed and swallowed, so a larger sync calling this keeps going.
     * An exception from the constructor still propagates.
     */
    public static void PerformSyncData(Context mContext) throws Exception {
        ProductMapDB mDb = new ProductMapDB(mContext);
        try {
            ODomain domain = new ODomain();
            // Limits the pull to outlets whose ids RetailerDB reports as synced, so mappings for
            // unknown retailers are not downloaded.
            domain.add("outlet_id", "in", new RetailerDB(mContext).getSyncedIds());
            mDb.getOEInstance().PullFromServer(domain);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("product_id", "product", BaseFields.manyToOne(new ProductsDB(mContext))));
        mColumns.add(new OEColumn("outlet_id", "retailer", BaseFields.manyToOne(new RetailerDB(mContext))));
        return mColumns;
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public String getModelName() {
        return "product.maps";
    }

    @Override
    public String getTableName() {
        return "product_mapping";
    }
}
