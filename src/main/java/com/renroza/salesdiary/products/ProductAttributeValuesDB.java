/*
 * Declares the local product_attribute_value table, linked many-to-one to the attribute table.
 * PerformSyncData collects the attribute-value ids that products reference through group_attr_id
 * or variant_attr_id but that have no local row yet. It then pulls only those records from the
 * server.
 */
package com.renroza.salesdiary.products;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;

import java.util.ArrayList;
import java.util.List;

public class ProductAttributeValuesDB extends OEDatabase {
    Context mContext = null;
    public ProductAttributeValuesDB(Context context) throws Exception {
        super(context);
        this.mContext = context;
    }

    public static void PerformSyncData(Context context) throws Exception{
        ProductAttributeValuesDB db = new ProductAttributeValuesDB(context);
        Cursor cursor;
        ArrayList<Integer> ids = new ArrayList<Integer>();
        // The subquery skips ids already stored locally. The two queries fill one list with no
        // duplicate check, so an id missing in both columns is requested twice.
        cursor = db.RawQuery("Select distinct group_attr_id from product_product where group_attr_id not in (Select id from product_attribute_value)");
        if (cursor.moveToFirst()) {
            do {
                ids.add(cursor.getInt(0));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();


        cursor = db.RawQuery("Select distinct variant_attr_id from product_product where variant_attr_id not in (Select id from product_attribute_value)");
        if (cursor.moveToFirst()) {
            do {
                ids.add(cursor.getInt(0));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        Log.d("product_attribute","Missing Variant count : " + ids.size());

        // The helper comes from this table, so pulled records are written into
        // product_attribute_value.
        OEHelper openerp = db.getOEInstance();
        // Attributes
        if (ids.size() > 0) {
            List<Integer> batch_ids = new ArrayList<Integer>();
            // The pull runs whenever 250 ids are gathered and at the last index, so missing ids
            // go in batches of at most 250. With no missing ids, no request is made.
            for (int i = 0; i < ids.size(); i++) {
                batch_ids.add(ids.get(i));
                // For example, 600 missing ids are pulled as 250, 250 and then 100. A new list is
                // started after each pull so that no batch repeats ids.
                if (batch_ids.size() >= 250 || ids.size()-1 == i) {
                    ODomain domain = new ODomain();
                    domain.add("id", "in", batch_ids);
                    openerp.PullFromServer(domain,false);
                    batch_ids = new ArrayList<Integer>();
                }
            }
        }
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {

        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("name","Name",BaseFields.varchar(50),8));
        mColumns.add(new OEColumn("sequence","sequence",BaseFields.integer()));
        // The attribute link uses a new attribute-table helper built from the stored context,
        // which is why the constructor keeps it.
        mColumns.add(new OEColumn("attribute_id","sequence",BaseFields.manyToOne(new ProductAttributeDB(mContext)),8));


        return mColumns;
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public String getModelName() {
        return "product.attribute.values";
    }

    @Override
    public String getTableName() {
        return "product_attribute_value";
    }
}
