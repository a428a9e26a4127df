/*
 * Local table for account.tax.mapping, whose rows link a tax master to an account tax through two
 * many-to-one columns. PerformSyncData pulls only mappings whose taxmaster_id is among the ids
 * TaxMasterDB reports as synced. That makes it depend on tax masters being pulled first, which
 * TaxMasterDB.PerformSyncData ensures.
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

public class AccountTaxMappingDB extends OEDatabase {


    public AccountTaxMappingDB(Context context) throws Exception {
        super(context);
    }

    public static void PerformSyncData(Context context) throws Exception {

        AccountTaxMappingDB taxdb = new AccountTaxMappingDB(context);
        ODomain domain = new ODomain();
        // getSyncedIds is read at call time, so the tax master ids held at that moment decide
        // which mappings are pulled.
        domain.add("taxmaster_id", "in", new TaxMasterDB(context).getSyncedIds());
        taxdb.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                taxdb.delete();
                return true;
            }
        });
    }

    @Override
    public String getModelName() {
        return "account.tax.mapping";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();

        // Each many-to-one column names the table of its linked model: tax masters and account
        // taxes respectively.
        mColumns.add(new OEColumn("taxmaster_id", "Name", BaseFields.manyToOne(new TaxMasterDB(mContext))));
        mColumns.add(new OEColumn("tax_id", "Active", BaseFields.manyToOne(new AccountTaxDB(mContext))));

        return mColumns;
    }


}
