/*
 * Stores the scheme-to-user mapping model (scheme_user_mapping) with point limit, used and claimed
 * counters, and syncs it for the signed-in user. SyncUserSchemes first pulls active mappings whose
 * user_id is the current user. It then reads the local rows and collects their scheme ids. Finally
 * it pulls only those schemes into SaleSchemeDB, so the scheme table is filled from the user's
 * mappings.
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;

import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;

import java.util.ArrayList;
import java.util.List;

public class SchemeUserMappingDB extends OEDatabase {
    public SchemeUserMappingDB(Context context) throws Exception {
        super(context);
    }

    /**
     * Always returns 0, whether the sync succeeds or fails.
     */
    public static int SyncUserSchemes(final Context context) {
        try {
            final SchemeUserMappingDB schemeUserMappingDB = new SchemeUserMappingDB(context);
            try {
                ODomain domain = new ODomain();
                // Filter: mappings for the currently signed-in user that are also marked active.
                domain.add("user_id", "=", OEUser.current(context).getUserId());
                domain.add("active", "=", true);

                // The callback given for this pull deletes every row of this table and returns
                // true.
                schemeUserMappingDB.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult odooResult) {
                        schemeUserMappingDB.RemoveAllData();
                        return true;
                    }
                });

                List<OEDataRow> rows = schemeUserMappingDB.select();
                List<Object> qpsIds = new ArrayList<>();

                for (OEDataRow row : rows) {
                    // Rows lacking a scheme_id are skipped, so they add no id to the scheme pull.
                    if (row.hasField("scheme_id"))
                        qpsIds.add(row.getM2ORecord("scheme_id").getID());
                }

                // When no mapping refers to a scheme, the second server pull is skipped entirely.
                if (qpsIds.size() > 0) {
                    ODomain qpsDomain = new ODomain();
                    qpsDomain.add("id", "in", qpsIds);

                    SaleSchemeDB saleSchemeDB = new SaleSchemeDB(context);
                    saleSchemeDB.getOEInstance().PullFromServer(qpsDomain, false, new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult odooResult) {

                            // This callback does no extra work and just returns true.
                            return true;
                        }
                    });
                }


            } catch (Exception e) {
                // Failures during either pull or the local read are logged here; the outer catch
                // only sees a failure to construct this DB.
                aLog.error("performSync", e);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }


    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();

        // Both many-to-one columns create their target DB objects each time the columns are
        // requested.
        mColumns.add(new OEColumn("scheme_id", "Scheme ID", BaseFields.manyToOne(new SaleSchemeDB(mContext))));
        mColumns.add(new OEColumn("user_id", "User ID", BaseFields.manyToOne(new ResUsersDB(mContext))));
        mColumns.add(new OEColumn("limit_points", "limit_points", BaseFields.integer()));
        mColumns.add(new OEColumn("used", "used", BaseFields.integer()));
        mColumns.add(new OEColumn("claimed", "claimed", BaseFields.integer()));


        return mColumns;
    }

    @Override
    public String getModelName() {
        return "scheme.user.mapping";
    }

    @Override
    public String getTableName() {
        return "scheme_user_mapping";
    }
}
