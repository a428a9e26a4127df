/*
 * Syncs attachment rows that belong to mail messages. Local attachments are pushed first, then the
 * server's attachments are pulled for every message id already synced locally, so messages must be
 * synced before this runs for their attachments to arrive. Any error during the exchange is
 * printed and swallowed.
 */
package com.renroza.salesdiary.leads;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MailAttachmentDB extends OEDatabase {
    Context mContext = null;

    public MailAttachmentDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    public static void PerformSyncData(Context context) throws Exception {
        MailAttachmentDB mailAttachmentDB = new MailAttachmentDB(context);
        OEHelper oe = mailAttachmentDB.getOEInstance();
        // With no server helper, the whole sync is skipped silently.
        if (oe != null) {
            try {
                JSONObject jsonObject = mailAttachmentDB.SelectForUpload();
                oe.PushToServer(jsonObject);

                List<Object> ids = new MailMessageDB(context).getSyncedIds();
                // The pull is skipped when there are no synced messages, so no empty "in" domain
                // is ever sent.
                if (ids.size() > 0) {
                    ODomain domain = new ODomain();
                    domain.add("res_id", "in", ids);
                    oe.PullFromServer(domain);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getModelName() {
        return "ir.attachments";
    }

    @Override
    public String getTableName() {
        return "ir_attachment";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();
        // res_id points at a mail message row, which links each attachment to its message.
        mColumns.add(new OEColumn("res_id", "Resource ID", BaseFields.manyToOne(new MailMessageDB(mContext)), 4));
        mColumns.add(new OEColumn("datas", "Image", BaseFields.blob(), 4));
        mColumns.add(new OEColumn("store_fname", "Image path", BaseFields.varchar(75), 2));
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("type", "Type", BaseFields.varchar(50)));

        return mColumns;
    }
}
