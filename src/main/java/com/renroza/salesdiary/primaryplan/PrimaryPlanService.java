/*
 * Synchronises primary plans with the server. Local changes are uploaded first, then plans are
 * pulled for the user's active team members with a month after the start of the previous calendar
 * year. performSync runs this when the sync framework calls it and then broadcasts SYNC_FINISH.
 * The target popup calls performSyncData directly after each save.
 */
package com.renroza.salesdiary.primaryplan;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.service.OEService;
import in.renroza.base.sync.ODomain;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PrimaryPlanService extends OEService {
    @Override
    public void performSync(Context context, Account account, Bundle bundle, String s, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        String str_status = performSyncData(context);
        Intent syncIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
        // The status extra is always null, because performSyncData returns null on both success
        // and failure.
        syncIntent.putExtra("status", str_status);
        sendBroadcast(syncIntent);
    }

    public static String performSyncData(Context context) {
        try {

            // The window starts at midnight on the first day of the previous calendar year, so the
            // pull covers that year and the current one.
            int year = Calendar.getInstance().get(Calendar.YEAR) - 1;
            String startDate = year + "-01-01 00:00:00.000000";

            PrimaryPlanDB primaryPlanDB = new PrimaryPlanDB(context);

            OEHelper oe = primaryPlanDB.getOEInstance();
            // Local rows selected for upload are pushed before the pull, so they reach the server
            // before any server rows are fetched.
            oe.PushToServer(primaryPlanDB.SelectForUpload());

            ODomain oDomain = new ODomain();


            List<OEDataRow> myteams = new SalesTeamDB(context).getMyTeamActiveMembers();
            List<Integer> ids = new ArrayList<>();
            for (OEDataRow row : myteams) {
                ids.add(row.getInt("id"));
            }

            // Both conditions go into one domain, so a pulled plan must have a month after
            // startDate and a salesman among the active team ids.
            oDomain.add("month",">",startDate);

            oDomain.add("salesman_id", "in", ids);
            oe.PullFromServer(oDomain);

        } catch (Exception e) {
            // Errors are only printed, and the method still returns null, the same value as after
            // a successful sync.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public Service getService() {
        return PrimaryPlanService.this;
    }
}
