/*
 * Describes a product-category table whose rows can point at a parent row of the same table, which
 * forms a category tree. It also provides a push-only sync. PerformSyncData uploads rows from
 * SelectForUpload and never pulls. It returns without syncing when no OEHelper is available, and
 * it prints any upload error.
 */
package com.renroza.salesdiary.master;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class ProductCatagoryDB extends OEDatabase {
    public ProductCatagoryDB(Context context) throws Exception{
        super(context);
    }

    @Override
    public String getModelName() {
        return "product.categories";
    }

    @Override
    public String getTableName() {
        return "product_category";
    }

    /**
     * Returns true. It has the same signature as the IsMaster override in ResCompanyDB, so it
     * overrides the base method too.
     */
    public boolean IsMaster(){
        return true;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> mColumn = new ArrayList<>();
        mColumn.add(new OEColumn("name", "name", BaseFields.varchar(64)));
        mColumn.add(new OEColumn("sequence", "sequence", BaseFields.integer()));
        // parent_id refers back to this same model, so a category's parent is another
        // product_category row.
        mColumn.add(new OEColumn("parent_id", "Parent",BaseFields.manyToOne(new ProductCatagoryDB(mContext)), 512));
        return mColumn;
    }
    public static void PerformSyncData(Context context) throws Exception
    {
        ProductCatagoryDB productcatagory = new ProductCatagoryDB(context);
        OEHelper oe = productcatagory.getOEInstance();
        if (oe != null) {
            try {
                oe.PushToServer(productcatagory.SelectForUpload());


            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
