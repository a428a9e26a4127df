/*
 * Local store and sync for messages on CRM leads. PerformSyncData first pushes the rows waiting
 * for upload. In the push callback, each record the server created from a message with a negative
 * local id has its attachments moved from the old id to the new one, flagged unsynced. It then
 * pulls the messages whose model and res_id match the lead. getModelColumns lists the five stored
 * fields, with the author as a link to a partner row.
 */
package com.renroza.salesdiary.leads;

import android.content.Context;

import com.renroza.salesdiary.master.ResPartnerDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Messages logged on a lead (mail.message with model "crm.lead" and res_id the lead id), kept in
 * the mail_message table. Images of a lead are ir_attachment rows whose res_id is one of these
 * messages.
 */
public class MailMessageDB extends OEDatabase {

    public MailMessageDB(Context context) throws Exception {
        super(context);
    }

    /**
     * Pushes pending messages and points their attachments at the server ids, then pulls the
     * messages of the lead whose id is leadId. Errors are printed and swallowed.
     */
    public static void PerformSyncData(final Context context, int leadId) throws Exception {
        MailMessageDB mailMessageDB = new MailMessageDB(context);
        // A null helper means no server connection is set up; then nothing is pushed or pulled and
        // the call returns quietly.
        OEHelper oe = mailMessageDB.getOEInstance();
        if (oe != null) {
            try {
                // Null when nothing waits for upload; the pull below runs either way.
                JSONObject jsonObject = mailMessageDB.SelectForUpload();
                if (jsonObject != null) {
                    oe.PushToServer(jsonObject, new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                            JSONArray records = result.getSyncRecordsJSONArray();
                            for (int i = 0; i < records.length(); i++) {
                                JSONObject record = records.getJSONObject(i);
                                // A negative old_id marks a locally created message. A new_id
                                // containing "error" is skipped, so that message's attachments
                                // keep pointing at the negative id. Example: old_id -3 with new_id
                                // 57 moves every attachment whose res_id is -3 to 57.
                                if (!record.getString("new_id").contains("error") && record.getInt("old_id") < 0) {
                                    OEValues values = new OEValues();
                                    values.put("res_id", record.getInt("new_id"));
                                    // The moved attachment rows are flagged unsynced, so their new
                                    // res_id counts as a pending change.
                                    new MailAttachmentDB(context).update(values, "res_id = ?",
                                            new String[]{record.getInt("old_id") + ""}, SYNC_STATUS.UN_SYNCED);
                                }
                            }
                            return true;
                        }
                    });
                }

                ODomain domain = new ODomain();
                domain.add("model", "=", "crm.lead");
                // Matching on both model and res_id brings down only this lead's thread and not
                // messages of other records with the same id.
                domain.add("res_id", "=", leadId);
                oe.PullFromServer(domain);
            } catch (Exception e) {
                // A failed push or pull is only printed; the caller gets no exception and cannot
                // tell it from success.
                e.printStackTrace();
            }
        }
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("body", "Body", BaseFields.text()));
        mColumns.add(new OEColumn("date", "Date", BaseFields.datetime()));
        mColumns.add(new OEColumn("model", "Related Model", BaseFields.varchar(128)));
        // For crm.lead messages this holds the lead id; attachments use a field of the same name
        // to point at a message.
        mColumns.add(new OEColumn("res_id", "Related Resource ID", BaseFields.integer()));
        mColumns.add(new OEColumn("author_id", "Author", BaseFields.manyToOne(new ResPartnerDB(mContext)), 512));
        return mColumns;
    }

    @Override
    public String getModelName() {
        return "mail.message";
    }

    @Override
    public String getTableName() {
        return "mail_message";
    }
}
