/*
 * Maps the server's sale.channels model onto the local sale_channels table, which has name and
 * code columns. PerformSyncData pulls from the server, and its callback deletes every local row.
 */
package com.renroza.salesdiary.master;

import android.content.Context;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

public class SaleChannelsDB extends OEDatabase {

    public SaleChannelsDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "sale.channels";
    }

    @Override
    public String getTableName() {
        return "sale_channels";
    }

    public void PerformSyncData() throws Exception {
        getOEInstance().PullFromServer(null, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                // Deletes all local sale channel rows from within the sync callback. Returning
                // true reports the result as handled to PullFromServer.
                SaleChannelsDB.this.RemoveAllData();
                return true;
            }
        });
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(64)));
        mColumns.add(new OEColumn("code", "code", BaseFields.varchar(20)));
        return mColumns;
    }

}
