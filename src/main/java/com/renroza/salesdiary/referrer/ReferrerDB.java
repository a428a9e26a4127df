/*
 * Maps referrer records between the local crm_referrer table and the crm.referrers server model,
 * with name, type, mobile and email columns; type_id links each referrer to a ReferrerTypeDB row.
 * PerformSyncData pushes the rows pending upload and then pulls. UpdateReferrerDependencies points
 * lead rows at a new referrer id.
 */
package com.renroza.salesdiary.referrer;

import android.content.Context;

import com.renroza.salesdiary.leads.LeadsDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class ReferrerDB extends OEDatabase {

    Context mContext;

    public ReferrerDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public String getTableName() {
        return "crm_referrer";
    }

    @Override
    public String getModelName() {
        return "crm.referrers";
    }

    /**
     * Does nothing when no OE instance is available. If the push throws, the pull is skipped, and
     * the exception is printed rather than rethrown.
     */
    public static void PerformSyncData(Context context) throws Exception {

        ReferrerDB refDB = new ReferrerDB(context);
        OEHelper oe = refDB.getOEInstance();
        if (oe != null) {
            try {
                oe.PushToServer(refDB.SelectForUpload());
                oe.PullFromServer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every lead whose referrer_id equals the old id is moved to the new one and marked UN_SYNCED.
     * For example, old 12 and new 45 turn each lead with referrer_id "12" into 45.
     */
    public static void UpdateReferrerDependencies(Context mContext, int oldReferrerID, int newReferrerID) throws Exception {

        OEValues values = new OEValues();
        values.put("referrer_id", newReferrerID);
        LeadsDB db = new LeadsDB(mContext);
        db.update(values, "referrer_id = ?", new String[]{oldReferrerID + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);

    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    /**
     * The list is rebuilt on every call. If ReferrerTypeDB cannot be created, the exception is
     * caught and only the name column is returned.
     */
    @Override
    public List<OEColumn> getModelColumns() {
        mColumns = new ArrayList<>();
        try {
            mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50), 12));
            mColumns.add(new OEColumn("type_id", "Sequence", BaseFields.manyToOne(new ReferrerTypeDB(mContext)), 4));
            mColumns.add(new OEColumn("mobile", "Mobile", BaseFields.phone()));
            mColumns.add(new OEColumn("email", "email", BaseFields.email()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mColumns;
    }

    /**
     * Referrer rows are grouped by their type.
     */
    @Override
    public String DefaultGroupKey() {
        return "type_id";
    }

}
