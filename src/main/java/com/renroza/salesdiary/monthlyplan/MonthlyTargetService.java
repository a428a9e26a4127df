/*
 * Pulls monthly targets from the server as a sync service and announces the result. performSync
 * calls performSyncData and counts a failure as an I/O exception in the sync result. It then
 * broadcasts SYNC_FINISH carrying the status, which is null after success and the exception text
 * after failure.
 */
package com.renroza.salesdiary.monthlyplan;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEHelper;
import in.renroza.base.service.OEService;
import in.renroza.base.sync.ODomain;

import java.util.Calendar;

public class MonthlyTargetService extends OEService {

	/**
	 * Returns null when the pull succeeds, or a description of the error when it fails, so
	 * performSync can report the failure in its status.
	 */
	public static String performSyncData(Context context) {
		try {
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			ResUsersDB user = new ResUsersDB(context);

			// Holds January 1 of the current year: year Y gives Y-01-01 00:00:00.000000, so
			// targets dated from the start of this year onward are pulled.
			String next_year = year + "-01-01 00:00:00.000000";
			MonthlyTargetDB targetDB = new MonthlyTargetDB(context);

			OEHelper oe = targetDB.getOEInstance();
			ODomain domain = new ODomain();
			// Only targets whose salesman is in the list returned by getMembersList are pulled.
			domain.add("salesman_id", "in", user.getMembersList());
			domain.add("month", ">=", next_year);

			oe.PullFromServer(domain);
		} catch (Exception e) {
			e.printStackTrace();
			return e.toString();
		}
		return null;
	}

	@Override
	public void performSync(Context context, Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		String status = performSyncData(context);
		// syncResult may be null, so the counter is touched only when a status exists and the
		// result object is present.
		if (status != null && syncResult != null) {
			syncResult.stats.numIoExceptions++;
		}
		Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
		// Receivers get a null status after a successful pull and the exception text otherwise.
		intent.putExtra("status", status);
		sendBroadcast(intent);
	}

	@Override
	public Service getService() {
		return this;
	}
}
