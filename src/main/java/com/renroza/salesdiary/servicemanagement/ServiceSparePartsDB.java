/*
 * Declares the local service_spare_parts table, which mirrors the server model
 * service.spare.parts. Each row ties a product to a service request through service_id and
 * product_id. ServiceRequestsDB pulls these rows by service_id after fetching requests, and pushes
 * pending ones right after it pushes the requests themselves.
 */
package com.renroza.salesdiary.servicemanagement;

import android.content.Context;

import com.renroza.salesdiary.products.ProductsDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class ServiceSparePartsDB extends OEDatabase{
    public ServiceSparePartsDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("service_id", "Service ID", BaseFields.manyToOne(new ServiceRequestsDB(mContext)),1024));
        mColumns.add(new OEColumn("product_id", "Product ID", BaseFields.manyToOne(new ProductsDB(mContext)),1024));

        // qty, app_qty and del_qty are separate plain integer columns. type holds free text of up
        // to 256 characters, even though its label reads Status.
        mColumns.add(new OEColumn("type", "Status", BaseFields.varchar(256)));
        mColumns.add(new OEColumn("qty", "qty", BaseFields.integer()));
        mColumns.add(new OEColumn("app_qty", "app_qty", BaseFields.integer()));
        mColumns.add(new OEColumn("del_qty", "del_qty", BaseFields.integer()));
        mColumns.add(new OEColumn("config_json", "config_json", BaseFields.json()));
        return mColumns;
    }
    @Override
    public String getTableName() {
        return "service_spare_parts";
    }

    @Override
    public String getModelName() {
        return "service.spare.parts";
    }

}
