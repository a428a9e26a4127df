/*
 * Stores customer-to-supplier links whose customers are the locally synced distributors, in its
 * own local table for the shared server model. PerformSync pulls the links for those distributors
 * within the user's business groups. It then collects the distinct supplier ids, pulls the active
 * suppliers into DistributorDB, and finally downloads territory products for those suppliers.
 */
package com.renroza.salesdiary.distributor;

import android.content.Context;

import com.renroza.salesdiary.Regions.TerritoryProductDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.user.OEUser;

import java.util.ArrayList;
import java.util.List;

public class DistributorSupplierRelDB extends OEDatabase {
    public DistributorSupplierRelDB(Context context) throws Exception {
        super(context);
    }

    public static void PerformSync(Context context) throws Exception {
        DistributorSupplierRelDB distributorSupplierRelDB = new DistributorSupplierRelDB(context);

        ODomain oDomain = new ODomain();
        oDomain.add("customer_id", "in", new DistributorDB(context).getSyncedIds());
        // Unlike the retailer link sync, the business-group filter is added here even when the
        // list is empty.
        oDomain.add("bg_id", "in", OEUser.current(context).getBusinessGroupList());
        distributorSupplierRelDB.getOEInstance().PullFromServer(oDomain);

        List<Object> supplier_list = new ArrayList<>();
        // Scans every stored link, not only the ones just pulled, so suppliers from links that are
        // already present are also included.
        for (OEDataRow supplierSupplierRe : distributorSupplierRelDB.select()) {
            // Rows without a supplier_id field are skipped, and repeated ids are added only once.
            if(supplierSupplierRe.hasField("supplier_id") && !supplier_list.contains(supplierSupplierRe.getInt("supplier_id"))) {
                supplier_list.add(supplierSupplierRe.getInt("supplier_id"));
            }
        }

        if (supplier_list.size() > 0) {
            ODomain supplierDomain = new ODomain();
            supplierDomain.add("id", "in", supplier_list);
            supplierDomain.add("active", "=", true);
            new DistributorDB(context).getOEInstance().PullFromServer(supplierDomain);
        }
        // Runs even when no supplier ids were found, and then receives an empty list.
        TerritoryProductDB.DownloadDistributorTerritoryProducts(context,supplier_list);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("customer_id", "Customer", BaseFields.integer()));
        mColumns.add(new OEColumn("supplier_id", "Supplier", BaseFields.integer()));
        mColumns.add(new OEColumn("bg_id", "Business Group", BaseFields.integer()));
        mColumns.add(new OEColumn("config_json", "config_json", BaseFields.json()));
        return mColumns;
    }

    @Override
    public String getTableName() {
        return "customer_supplier_rel";
    }

    @Override
    public String getModelName() {
        return "customer.supplier.rels";
    }
}
