/*
 * Stores CRM pipeline stages with a name, a sequence and a type chosen from muted, alert, won or
 * lost. Sync pulls every stage, passing a callback that clears the local table whenever the server
 * result holds at least one record. Exceptions during the pull are printed and not rethrown.
 */
package com.renroza.salesdiary.leads;

import android.content.Context;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

public class CrmStageDB extends OEDatabase {
    Context mContext;

    public CrmStageDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    public static void PerformSyncData(Context mContext) throws Exception {
        final CrmStageDB stageDB = new CrmStageDB(mContext);
        OEHelper oe = stageDB.getOEInstance();
        if (oe != null) {
            try {
                // Performing Synchronization
                oe.PullFromServer(null, false, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                        // An empty result leaves existing stages in place; a non-empty one removes
                        // all local stages through RemoveAllData. Either way the callback returns
                        // true.
                        if (result.getSyncRecordsJSONArray().length() > 0) {
                            stageDB.RemoveAllData();
                        }
                        return true;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public List<OEColumn> getModelColumns() {
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50), 12));
        mColumns.add(new OEColumn("sequence", "Sequence", BaseFields.integer()));
        // Each stored type key is the lowercase form of its label; for example, "won" is shown as
        // "Won".
        List<SpinnerObject> stringObjects = new ArrayList<>();
        stringObjects.add(new SpinnerObject("muted", "Muted"));
        stringObjects.add(new SpinnerObject("alert", "Alert"));
        stringObjects.add(new SpinnerObject("won", "Won"));
        stringObjects.add(new SpinnerObject("lost", "Lost"));
        mColumns.add(new OEColumn("type", "Type", BaseFields.Selection(stringObjects)));
        return mColumns;
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public String getModelName() {
        return "crm.stages";
    }

    @Override
    public String getTableName() {
        return "crm_stage";
    }
}
