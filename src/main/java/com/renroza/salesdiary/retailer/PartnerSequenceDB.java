/*
 * Maps the server model "partner.sequence" to the local table partner_sequence, with a retailer
 * link, a prefix, allowed actions, and invoice and refund sequence numbers. It also refreshes
 * those rows for a set of retailers: DownloadRetailerPartnerSequence falls back to RetailerDB's
 * synced ids when given null, then pulls the rows whose partner is in that set.
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

public class PartnerSequenceDB extends OEDatabase {

    public PartnerSequenceDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "partner.sequence";
    }

    @Override
    public String getTableName() {
        return "partner_sequence";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Rebuilds mColumns on every call. partner_id is a many-to-one link to RetailerDB.
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("partner_id", "Partner ID", BaseFields.manyToOne(new RetailerDB(mContext))));
        mColumns.add(new OEColumn("prefix", "Prefix", BaseFields.varchar(128)));
        mColumns.add(new OEColumn("allowed_actions", "Allowed Actions", BaseFields.varchar(128)));
        mColumns.add(new OEColumn("inv_seq", "Invoice Sequence", BaseFields.integer()));
        mColumns.add(new OEColumn("rf_seq", "Refund Invoice Sequence", BaseFields.integer()));

        return mColumns;
    }

    public static void DownloadRetailerPartnerSequence(Context context, List<Object> synced_retailer_ids) throws Exception {
        final PartnerSequenceDB partnerSequenceDB = new PartnerSequenceDB(context);
        try {
            if (synced_retailer_ids == null)
                synced_retailer_ids = new RetailerDB(context).getSyncedIds();

            // An empty id list sends no request and changes nothing locally.
            if (synced_retailer_ids.size() > 0) {
                ODomain domain = new ODomain();
                domain.add("partner_id", "in", synced_retailer_ids);
                final List<Object> finalSynced_retailer_ids = synced_retailer_ids;
                partnerSequenceDB.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                        // The callback deletes local rows for the same partners. The list's
                        // toString with its brackets removed forms the SQL list, for example [3,
                        // 7] becomes "3, 7".
                        partnerSequenceDB.RemoveDataRaw("partner_id in (" + finalSynced_retailer_ids.toString().replace("[", "").replace("]", "") + ")");
                        return true;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The error is logged and then rethrown to the caller.
            throw e;
        }
    }
}
