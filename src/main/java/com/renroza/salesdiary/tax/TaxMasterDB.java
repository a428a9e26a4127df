/*
 * Local table for tax.master and the entry point for the whole tax sync. PerformSyncData pulls
 * active tax masters, then syncs account taxes, then mappings. The mapping sync runs last because
 * its domain reads the tax master ids already synced. An exception from any step propagates and
 * skips the steps after it.
 */
package com.renroza.salesdiary.tax;

import android.content.Context;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

public class TaxMasterDB extends OEDatabase {


    public TaxMasterDB(Context context) throws Exception {
        super(context);
    }

    public static void PerformSyncData(Context context) throws Exception {

        TaxMasterDB taxdb = new TaxMasterDB(context);
        ODomain domain = new ODomain();
        domain.add("active", "=", "true");
        taxdb.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                taxdb.delete();
                return true;
            }
        });
        // Both dependent syncs run only after the tax master pull call has returned.
        AccountTaxDB.PerformSyncData(context);
        AccountTaxMappingDB.PerformSyncData(context);
    }

    @Override
    public String getModelName() {
        return "tax.master";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Rebuilt on each call, as in the other tax tables.
        mColumns = new ArrayList<>();

        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50), 8));
        mColumns.add(new OEColumn("active", "Active", BaseFields.bool()));
        mColumns.add(new OEColumn("price_include", "Active", BaseFields.bool()));
        mColumns.add(new OEColumn("amount", "Active", BaseFields.numeric()));
        mColumns.add(new OEColumn("interstate_tax_id", "interstate_tax_id", BaseFields.numeric()));
        mColumns.add(new OEColumn("amount_type", "Active", BaseFields.varchar(50)));

        return mColumns;
    }


}
