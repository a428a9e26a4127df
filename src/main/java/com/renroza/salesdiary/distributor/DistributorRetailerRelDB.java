/*
 * Maps a local table of salesman, customer, supplier and business-group links to the server model,
 * and syncs it only when the business-groups feature is installed. PerformSync first pushes
 * pending local rows. It then pulls the links for the given retailers, limited to the user's
 * business groups when there are any. The pull callback clears the local links for those retailers
 * and collects the distinct supplier ids. The matching active suppliers are then pulled into
 * DistributorDB. PerformFullSync runs the same steps for every synced retailer.
 */
package com.renroza.salesdiary.distributor;

import android.content.Context;

import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DistributorRetailerRelDB extends OEDatabase {
    public DistributorRetailerRelDB(Context context) throws Exception {
        super(context);
    }

    public static void PerformFullSync(Context context) throws Exception {
        List<Object> retailer_ids = new RetailerDB(context).getSyncedIds();
        PerformSync(context, retailer_ids);
    }

    public static void PerformSync(Context context, List<Object> retailer_ids) throws Exception {
        if(ModulesConfig.IsInstalled("feature_business_groups",context)){
            final DistributorRetailerRelDB distributorRetailerRelDB = new DistributorRetailerRelDB(context);
            // Only rows whose customer, supplier and business-group ids are each positive or null
            // are uploaded. For example, a row with supplier_id 0 is held back.
            JSONObject uploadData = distributorRetailerRelDB.SelectForUpload("(customer_id > 0 or customer_id is null) and (supplier_id > 0 or supplier_id is null) and (bg_id > 0 or bg_id is null)",null);
            if(uploadData!=null) {
                distributorRetailerRelDB.getOEInstance().PushToServer(uploadData);
            }
            ODomain oDomain = new ODomain();
            oDomain.add("customer_id", "in", retailer_ids);
            List<Integer> bg_ids = OEUser.current(context).getBusinessGroupList();
            // An empty business-group list adds no filter, so links from every group are pulled.
            if(bg_ids.size() > 0) {
                oDomain.add("bg_id", "in", bg_ids);
            }
            // Declared final so the anonymous callback can add to it. It is read after
            // PullFromServer returns.
            final List<Object> supplier_list = new ArrayList<>();
            distributorRetailerRelDB.getOEInstance().PullFromServer(oDomain, false, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult oe) throws Exception {
                    // The id list's text form "[3, 7]" becomes "customer_id in (3, 7)", which
                    // removes the existing local links for just the requested retailers.
                    distributorRetailerRelDB.RemoveDataRaw("customer_id in (" + retailer_ids.toString().replace("[", "").replace("]", "") + ")");
                    JSONArray data = oe.getSyncRecordsJSONArray();
                    if (data.length() > 0) {
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject obj = data.getJSONObject(i);
                            // The contains check keeps each supplier id only once, even when
                            // several retailers share a supplier.
                            if (!supplier_list.contains(obj.getInt("supplier_id")))
                                supplier_list.add(obj.getInt("supplier_id"));
                        }
                    }
                    return true;
                }
            });
            if (supplier_list.size() > 0) {
                ODomain supplierDomain = new ODomain();
                supplierDomain.add("id", "in", supplier_list);
                supplierDomain.add("active", "=", true);
                new DistributorDB(context).getOEInstance().PullFromServer(supplierDomain);
            }
        }
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("salesman_id", "User ID", BaseFields.integer()));
        mColumns.add(new OEColumn("customer_id", "Customer", BaseFields.integer()));
        mColumns.add(new OEColumn("supplier_id", "Supplier", BaseFields.integer()));
        mColumns.add(new OEColumn("bg_id", "Business Group", BaseFields.integer()));
        mColumns.add(new OEColumn("config_json", "config_json", BaseFields.json()));
        return mColumns;
    }

    @Override
    public String getTableName() {
        // Uses a different local table from DistributorSupplierRelDB, although both map the same
        // server model.
        return "retailer_supplier_rel";
    }

    @Override
    public String getModelName() {
        return "customer.supplier.rels";
    }
}
