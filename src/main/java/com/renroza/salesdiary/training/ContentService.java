/*
 * Syncs the training module with the server in a fixed order: content-user links for the team's
 * members, then local content changes up, then the linked contents down, then the topics those
 * contents point to. Each step reads what the step before left in the local tables, so the order
 * matters. downloadContent is static, so both performSync and ContentList's Sync button can call
 * it with just a context.
 */
package com.renroza.salesdiary.training;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.service.OEService;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ContentService extends OEService {

    public static void downloadContent(Context context) throws Exception {
        final ContentDB contentDB = new ContentDB(context);
        OEHelper contentOE = contentDB.getOEInstance();
        // Without a server helper for contents, nothing is synced and no error is raised.
        if (contentOE != null) {
            try {
                final ContentUserRelDB contentUserRelDB = new ContentUserRelDB(context);
                ODomain domain = new ODomain();

                List<OEDataRow> myTeamActiveMembers = new SalesTeamDB(context).getMyTeamActiveMembers();

                List members = new ArrayList<>();
                // Collects the ids of the rows from getMyTeamActiveMembers; these filter the link
                // pull by user_id.
                for (OEDataRow user : myTeamActiveMembers)
                    members.add(user.getInt("id"));

                domain.add("user_id", "in", members);
                domain.add("active", "=", true);
                OEHelper oe = contentUserRelDB.getOEInstance();
                // The callback clears every local content-user link through RemoveAllData and
                // returns true.
                oe.PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) {
                        contentUserRelDB.RemoveAllData();
                        return true;
                    }
                });

                // [1] Collect the content ids assigned to the team
                List<OEDataRow> conUserRels = contentUserRelDB.select();

                List contentIds = new ArrayList<>();
                // Link rows without content_id are skipped, and a content linked to several users
                // is added once per link, so ids can repeat.
                for (OEDataRow conUser : conUserRels) {
                    if (conUser.hasField("content_id"))
                        contentIds.add(conUser.getM2ORecord("content_id").getID());
                }

                // [2] Update the pending contents
                JSONObject uploadObj = contentDB.SelectForUpload();
                // A null upload object skips the push; otherwise local content changes go up
                // before the pull below.
                if (uploadObj != null) {
                    contentOE.PushToServer(uploadObj);
                }

                // [3] Sync content from server
                ODomain contentDomain = new ODomain();
                contentDomain.add("id", "in", contentIds);
                // Pulls only the contents whose ids were collected from the links.
                contentDB.getOEInstance().PullFromServer(contentDomain, true, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) {
                        return true;
                    }
                });

                // [4] Sync topics
                List<OEDataRow> trainingContent = contentDB.select();

                List topicIds = new ArrayList<>();
                // Topic ids are read from every local content row, not only the ones just pulled,
                // and they repeat when contents share a topic.
                for (OEDataRow content : trainingContent) {
                    if (content.hasField("topic_id"))
                        topicIds.add(content.getM2ORecord("topic_id").getID());
                }

                ODomain topicDomain = new ODomain();
                topicDomain.add("id", "in", topicIds);
                TopicDB topicDB = new TopicDB(context);
                OEHelper oeTopic = topicDB.getOEInstance();
                oeTopic.PullFromServer(topicDomain, false, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                        return true;
                    }
                });

            } catch (Exception e) {
                // A failure in any step is printed and the remaining steps are skipped; nothing is
                // rethrown to the caller.
                e.printStackTrace();
            }
        }
    }

    @Override
    public Service getService() {
        return ContentService.this;
    }

    /**
     * Account, extras, authority, provider client and sync result are not used; each sync runs the
     * full downloadContent.
     */
    @Override
    public void performSync(Context context, Account account, Bundle extras,
                            String authority, ContentProviderClient client, SyncResult syncResult) throws Exception {

        // Download content
        downloadContent(context);
    }
}
