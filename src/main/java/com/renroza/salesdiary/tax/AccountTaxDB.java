/*
 * Local table for the server model account.tax, with its columns defined in getModelColumns.
 * PerformSyncData pulls records filtered on active equal to the string "true", passing a callback
 * that calls delete on this table and returns true. TaxMasterDB runs this sync after pulling tax
 * masters.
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

public class AccountTaxDB extends OEDatabase {


    public AccountTaxDB(Context context) throws Exception {
        super(context);
    }

    /**
     * Static entry point that builds its own instance, so a caller needs only a Context.
     * Exceptions from the pull propagate to the caller.
     */
    public static void PerformSyncData(Context context) throws Exception {

        AccountTaxDB taxdb = new AccountTaxDB(context);
        ODomain domain = new ODomain();
        domain.add("active", "=", "true");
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
        return "account.tax";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // The column list is rebuilt on each call and stored in the inherited mColumns field.
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50), 8));
        mColumns.add(new OEColumn("description", "Label", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("active", "Active", BaseFields.bool()));
        mColumns.add(new OEColumn("amount_type", "Type", BaseFields.varchar(25)));
        mColumns.add(new OEColumn("amount", "Active", BaseFields.numeric()));
        mColumns.add(new OEColumn("sequence", "Sequence", BaseFields.integer()));
        mColumns.add(new OEColumn("tax_exempted", "TAX Exempted", BaseFields.bool()));

        return mColumns;
    }


}
